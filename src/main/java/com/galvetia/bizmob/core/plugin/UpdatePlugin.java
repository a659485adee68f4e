/*
 * Checks a server for newer app, content and meta versions, then runs the download-and-install
 * chain that follows. executeRequest saves the normal server endpoint, points the session data
 * store and AppConfig at the update endpoint, and sends a ZZ0006 version request through the
 * RELOAD_WEB plugin. VersionCheckListener reads the reply and takes one of three paths: download
 * an APK and start the installer, download a major content archive, or download a minor one.
 * MajorUpdateListener may chain on to a minor download, and MinorUpdateListener ends the chain.
 * The listeners share the version, filename and responseJson fields filled by the version check.
 * Every final branch restores the saved endpoint before it reports to the caller.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.JsonUtil;
import com.galvetia.bizmob.core.util.file.ZipUtil;
import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePlugin extends BMCPlugin {

	private static final String logTag = "UpdatePlugin";

	/**
	 * Set by makeVersionRequest and read later by startDownload when it builds the download query,
	 * so the version request must be built before any download starts.
	 */
	private static String displayType = "";// TABLET 또는 PHONE

	private final String baseDir = ImageUtil.dataDir;
	/**
	 * Root of the installed content, which a major update wipes and rebuilds by unzipping into
	 * baseDir.
	 */
	private final String contentDir = ImageUtil.dataDir + ImageUtil.contentsDir + "/";
	/**
	 * Every archive and APK is saved here, and filenames are appended to this path with no
	 * separator added.
	 */
	private final String downloadDir = AbstractDownloadService.getDownloadPath();
	private final String metaDir = Environment.getExternalStorageDirectory() + "/meta/";
	/**
	 * Names of the backup archives kept in downloadDir next to the downloaded files.
	 */
	private final String contentBackupName = "_cbak.zip";
	private final String metaBackupName = "_mbak.zip";

	private final String contentType = "content";
	private final String appType = "app";

	/**
	 * The filename and version fields from here to appBuildVersion are filled from the
	 * version-check body and then read by the download listeners.
	 */
	String contentMajorFilename;
	String contentMinorFilename;
	String metaMajorFilename;
	String metaMinorFilename;
	String appFilename;

	private final boolean skipDownload = false;

	int contentMajorVersion;
	int contentMinorVersion;
	int metaMajorVersion;
	int metaMinorVersion;
	int appMajorVersion;
	int appMinorVersion;
	int appBuildVersion;

	boolean contentResult;
	boolean metaResult;
	boolean appResult;

	/**
	 * The raw version-check reply, which the listeners add flags to and return to the caller as
	 * the final result.
	 */
	JSONObject responseJson;

	boolean backupDone = false;

	/**
	 * Stays empty when the request has no "callback" parameter, and that empty id is still passed
	 * on every delivery.
	 */
	String callbackId = "";

	/**
	 * The original values are a snapshot of the normal server settings taken before switching.
	 * restoreOriginalIp writes them back.
	 */
	String originalHost = "", originalPort = "", originalPath = "", alternateHost = "", alternatePort = "", alternatePath = "";
	boolean originalSecure = false, alternateSecure = false;

	@Override
	public void executeRequest(JSONObject request) {
		try {
			// A missing "param" or "callback" is only logged, and the update check still goes
			// ahead.
			JSONObject param = request.getJSONObject("param");
			if (param.has("callback")) {
				callbackId = param.getString("callback");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// The snapshot has to be taken before switchToAlternateIp overwrites the same data-store
		// fields.
		originalHost = getSession().getDataStore().getServerIp();
		originalPort = getSession().getDataStore().getServerPort();
		originalPath = getSession().getDataStore().getServerContext();
		originalSecure = getSession().getDataStore().isServerSsl();

		alternateHost = getSession().getDataStore().getUpdateIp();
		alternatePort = getSession().getDataStore().getUpdatePort();
		alternatePath = getSession().getDataStore().getUpdateContext();
		alternateSecure = getSession().getDataStore().isUpdateSsl();

		try {
			// The endpoint is switched before the request is sent, so the version check goes to
			// the update server and not the normal one.
			switchToAlternateIp();

			JSONObject reqObj = new JSONObject();
			JSONObject pObj = new JSONObject();
			pObj.put("message", makeVersionRequest(getActivity()));
			pObj.put("trcode", "ZZ0006");
			pObj.put("read_timeout", 10000);
			pObj.put("progress", true);
			reqObj.put("param", pObj);

			// The reply arrives in VersionCheckListener, which takes over the rest of the flow,
			// including restoring the endpoint.
			getSession().callPlugin("RELOAD_WEB", reqObj, new VersionCheckListener());
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.error(logTag, "response::fail::" + e);
			// Building or sending the request failed, so no listener will run, and the endpoint
			// has to be put back here.
			restoreOriginalIp();
		}
	}

	/**
	 * Writes the update endpoint into both the session data store and the AppConfig statics, so
	 * later plugin calls in this flow use it.
	 */
	private void switchToAlternateIp() {
		getSession().getDataStore().setServerIp(alternateHost);
		getSession().getDataStore().setServerPort(alternatePort);
		getSession().getDataStore().setServerContext(alternatePath);
		getSession().getDataStore().setServerSsl(alternateSecure);

		AppConfig.serverAddress = alternateHost;
		AppConfig.serverPort = alternatePort;
		AppConfig.serverPath = alternatePath;
		AppConfig.secure = alternateSecure;

		AppConfig.updateServerAddress = AppConfig.sessionId;
		AppConfig.updateServerPort = AppConfig.deviceId;
		AppConfig.updateServerPath = AppConfig.token;
		AppConfig.offlineMode = AppConfig.debugLog;

		AppLogger.info(logTag, "IP UPDATE\ub85c \ubcc0\uacbd!!!!");
	}

	/**
	 * Puts the saved normal endpoint back into the data store and AppConfig, and writes the update
	 * endpoint back into AppConfig's update fields. Each success, failure and exception path in
	 * the listeners calls it.
	 */
	private void restoreOriginalIp() {
		getSession().getDataStore().setServerIp(originalHost);
		getSession().getDataStore().setServerPort(originalPort);
		getSession().getDataStore().setServerContext(originalPath);
		getSession().getDataStore().setServerSsl(originalSecure);

		AppConfig.serverAddress = originalHost;
		AppConfig.serverPort = originalPort;
		AppConfig.serverPath = originalPath;
		AppConfig.secure = originalSecure;

		AppConfig.updateServerAddress = alternateHost;
		AppConfig.updateServerPort = alternatePort;
		AppConfig.updateServerPath = alternatePath;
		AppConfig.offlineMode = alternateSecure;

		AppLogger.info(logTag, "IP \uc6d0\ubcf5!!!!");
	}

	/**
	 * 마이너 업데이트 완료 리스너
	 */
	final class MinorUpdateListener implements ResultCallback {
		@Override
		public void deliver(String id, String message, JSONObject data) {
			// Called by the DOWNLOAD plugin after the minor archive arrives. It unzips the archive
			// over baseDir and stores the new minor version both through the setter and under the
			// "contents_minor_version" key.
			try {
				if (copyDownloadedFile(baseDir, contentMinorFilename)) {
					getSession().getDataStore().setContentMinorVersion(String.valueOf(contentMinorVersion));
					getSession().getDataStore().putValue("contents_minor_version", String.valueOf(contentMinorVersion));
					AppLogger.info(logTag, "App contentMinor update: true version - " + getSession().getDataStore().getContentMinorVersion());
				} else {
					isAllowed(contentBackupName);
					AppLogger.info(logTag, "App contentMajor update: false");
				}

				// Runs whether or not the unzip worked, because this listener is the last step of
				// the chain.
				restoreOriginalIp();

				// Tells the caller that the chain ended with a minor update. A major-only run
				// reports through the "isMajorUpdated" flag instead.
				responseJson.put("update_type", "minor");
				callback.deliver("callback", callbackId, responseJson);
			} catch (Exception e) {
				restoreOriginalIp();
				e.printStackTrace();
			}
		}
	}

	/**
	 * 메이저 업데이트 완료 리스너
	 */
	final class MajorUpdateListener implements ResultCallback {
		@Override
		public void deliver(String id, String message, JSONObject data) {
			try {
				backupDone = true;

				// 기존 업데이트 파일 삭제
				deleteDownloadedFile(contentBackupName);

				// 기존 파일 반백업
				isValid(data, contentDir, downloadDir + contentBackupName);

				// download컨텐츠 설치
				AppLogger.info(logTag, "App contentMajor update: start version - " + getSession().getDataStore().getContentMajorVersion() + contentMajorFilename);

				// The old content tree is emptied before the unzip, so files left out of the new
				// major archive do not survive. deleteFileTree keeps the contentDir folder itself.
				File originContent = new File(contentDir);
				deleteFileTree(originContent);

				// On success the minor version is reset to "0", because a new major starts with no
				// minor updates applied.
				if (copyDownloadedFile(baseDir, contentMajorFilename)) {
					getSession().getDataStore().setContentMajorVersion(String.valueOf(contentMajorVersion));
					getSession().getDataStore().setContentMinorVersion("0");
					getSession().getDataStore().putValue("contents_major_version", String.valueOf(contentMajorVersion));
					getSession().getDataStore().putValue("contents_minor_version", "0");
					AppLogger.info(logTag, "App contentMajor update: true version - " + getSession().getDataStore().getContentMajorVersion());
				} else {
					isAllowed(contentBackupName); //원복
					AppLogger.info(logTag, "App contentMajor update: false");
				}

				// A minor download follows only if the server's minor is higher than the stored
				// one, the server's major is at least the stored one, and there is a minor
				// filename. Example: stored 5/0 after the install, server 5/3 with "m.zip" gives
				// true, so the minor is downloaded. With an empty minor filename the chain ends
				// here.
				if (!(contentMinorVersion > Integer.parseInt(getSession().getDataStore().getContentMinorVersion()) && contentMajorVersion >= Integer.parseInt(getSession().getDataStore().getContentMajorVersion())
						&& !contentMinorFilename.equals(""))) {
					restoreOriginalIp();

					callback.deliver("callback", callbackId, responseJson);
				} else {
					// Removes any leftover copy of the minor archive before downloading it again.
					deleteDownloadedFile(contentMinorFilename);

					if (backupDone == false) {
						isValid(responseJson, contentDir, downloadDir + contentBackupName);
					}

					AppLogger.info(logTag, "App contentMinor update: start version - " + getSession().getDataStore().getContentMinorVersion() + contentMinorFilename);
					// MinorUpdateListener takes over from here and restores the endpoint when it
					// finishes.
					startDownload(responseJson, contentMinorFilename, contentType, getActivity().getString(
							ResourceUtil.getStringId(getActivity(), "u2t_txt_minorDown")), new MinorUpdateListener());
				}
			} catch (Exception e) {
				restoreOriginalIp();
				e.printStackTrace();
			}
		}
	}

	/**
	 * 최신버전 확인 리스너
	 */
	final class VersionCheckListener implements ResultCallback {
		@Override
		public void deliver(String id, String message, JSONObject data) {
			// Stored before any checks, so responseJson can be null when the reply is empty.
			responseJson = data;

			JSONObject failObj = new JSONObject();
			JSONObject header = null;
			JSONObject body = null;
			boolean result;

			try {
				if (data != null) {
					// getJSONObject throws JSONException when "header" is missing instead of
					// returning null, so a missing header ends up in the outer catch.
					header = data.getJSONObject("header");
					AppLogger.info(logTag, "header::" + header);
					if (header != null) {
						result = header.getBoolean("result");
						if (result) {
							AppLogger.info(logTag, "result:trCode:" + data.toString());
							body = data.getJSONObject("body");

							// Every body field is required: getBoolean, getString or getInt throw
							// if a key is missing, which sends the flow to the outer catch with an
							// empty failObj.
							appResult = body.getBoolean("app_result");
							appFilename = body.getString("app_filename");
							appMajorVersion = body.getInt("app_major_version");
							appMinorVersion = body.getInt("app_minor_version");
							appBuildVersion = body.getInt("app_build_version");

							contentResult = body.getBoolean("content_result");
							contentMajorFilename = body.getString("content_major_filename");
							contentMinorFilename = body.getString("content_minor_filename");
							contentMajorVersion = body.getInt("content_major_version");
							contentMinorVersion = body.getInt("content_minor_version");

							metaResult = body.getBoolean("meta_result");
							metaMajorFilename = body.getString("meta_major_filename");
							metaMinorFilename = body.getString("meta_minor_filename");
							metaMajorVersion = body.getInt("meta_major_version");
							metaMinorVersion = body.getInt("meta_minor_version");

							StringBuffer sb = new StringBuffer();
							sb.append("============== Version Result ==================\n");
							sb.append("appResult: " + appResult + "\n");
							sb.append("appFilename: " + appFilename + "\n");
							sb.append("appMajor: " + appMajorVersion + " - " + getSession().getDataStore().getAppMajorVersion() + "\n");
							sb.append("appMinor: " + appMinorVersion + " - " + getSession().getDataStore().getAppMinorVersion() + "\n");
							sb.append("appBuild: " + appBuildVersion + " - " + getSession().getDataStore().getAppMajorVersion() + "\n");

							sb.append("contentResult: " + contentResult + "\n");
							sb.append("contentMajorFilename: " + contentMajorFilename + "\n");
							sb.append("contentMinorFilename: " + contentMinorFilename + "\n");
							sb.append("contentMajor: " + contentMajorVersion + " - " + getSession().getDataStore().getContentMajorVersion() + "\n");
							sb.append("contentMinor: " + contentMinorVersion + " - " + getSession().getDataStore().getContentMinorVersion() + "\n");

							sb.append("metaResult: " + metaResult + "\n");
							sb.append("metaMajorFilename: " + metaMajorFilename + "\n");
							sb.append("metaMinorFilename: " + metaMinorFilename + "\n");
							sb.append("metaMajor: " + metaMajorVersion + " - " + getSession().getDataStore().getContentMajorVersion() + "\n");
							sb.append("metaMinor: " + metaMinorVersion + " - " + getSession().getDataStore().getContentMinorVersion() + "\n");
							sb.append("============== Version Result ==================\n");

							AppLogger.info(logTag, sb.toString());

							//APP 업데이트
							int localAppMajorVersion = 1;
							int localAppMinorVersion = 0;
							int localAppBuildVersion = 0;

							try {
								localAppBuildVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
								String packageVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
								// versionName is split on dots. "2.3" gives major 2, minor 3 and a
								// build taken from versionCode, while "2.3.7" gives build 7. A
								// non-numeric part throws NumberFormatException, which this catch
								// does not handle, so it reaches the outer catch.
								StringTokenizer tokens = new StringTokenizer(packageVersion, ".");

								if (tokens.hasMoreTokens()) {
									localAppMajorVersion = Integer.parseInt(tokens.nextToken().trim());
								}

								if (tokens.hasMoreTokens()) {
									localAppMinorVersion = Integer.parseInt(tokens.nextToken().trim());
								}

								if (tokens.hasMoreTokens()) {
									localAppBuildVersion = Integer.parseInt(tokens.nextToken().trim());
								} else {
									localAppBuildVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
								}
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

							// App 업데이트 필요 여부
							boolean isAppUpdate = false;
							// Each part is compared on its own. Example: server 2.0.0 against
							// local 1.5.0 is an update because the major 2 is greater than 1.
							if (appMajorVersion > localAppMajorVersion || appMinorVersion > localAppMinorVersion || appBuildVersion > localAppBuildVersion) {
								isAppUpdate = true;
							}

							// An empty app filename skips the app download even when a newer
							// version is reported, and the content checks run instead.
							if (isAppUpdate && appFilename.length() > 0) {
								startDownload(data, appFilename, appType, getActivity().getString(
										ResourceUtil.getStringId(getActivity(), "u2t_txt_appDown")), new ResultCallback() {
									@Override
									public void deliver(String id, String message, JSONObject data) {
										// If downloadDir is under the external storage root, the
										// installer opens the downloaded file where it is.
										// Otherwise installApkFile copies it somewhere the
										// installer can read first.
										if (downloadDir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
											File filePath = new File(downloadDir + appFilename);
											Intent install = new Intent(Intent.ACTION_VIEW);
											Uri apkUri = Uri.fromFile(filePath);

											// From Android N on, file URIs can't be handed to
											// another app, so a FileProvider content URI is used.
											// Its authority, the package name plus
											// ".fileprovider", must match a provider declared by
											// the app.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												apkUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", filePath);
												install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
											}

											install.setDataAndType(apkUri, "application/vnd.android.package-archive");
											getActivity().startActivity(install);
										} else {
											try {
												installApkFile(getActivity(), appFilename);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										// Starts restarting the app after the installer is
										// launched, then closes this activity.
										killProcessAndRestart(getActivity());

										getActivity().finish();
									}
								});
							} else {
								// With no app update pending, any APK that installApkFile copied
								// into internal storage on an earlier run is removed.
								File f = getActivity().getBaseContext().getFileStreamPath(AppConfig.apkFileName);
								if (f.exists()) {
									f.delete();
								}

								// Major path: the server's major is higher than the stored one and
								// a filename is given. Example: stored "4", server 5 with "c5.zip"
								// downloads c5.zip through MajorUpdateListener.
								if (contentMajorVersion > Integer.parseInt(getSession().getDataStore().getContentMajorVersion()) && !contentMajorFilename.equals("")) {
									deleteDownloadedFile(contentMajorFilename);

									// Flag returned to the caller in responseJson so it can tell
									// that content was replaced by a major update.
									responseJson.put("isMajorUpdated", true);

									startDownload(data, contentMajorFilename, contentType, getActivity().getString(
											ResourceUtil.getStringId(getActivity(), "u2t_txt_majorDown")), new MajorUpdateListener());
								} else if (contentMinorVersion > Integer.parseInt(getSession().getDataStore().getContentMinorVersion())
										&& contentMajorVersion == Integer.parseInt(getSession().getDataStore().getContentMajorVersion())) {
									deleteDownloadedFile(contentMajorFilename);

									if (contentMinorVersion > Integer.parseInt(getSession().getDataStore().getContentMinorVersion()) && contentMajorVersion >= Integer.parseInt(getSession().getDataStore().getContentMajorVersion())) {
										// Clears the stale minor archive and the old backup before
										// the backup snapshot and the download.
										deleteDownloadedFile(contentMinorFilename);
										deleteDownloadedFile(contentBackupName);

										isValid(responseJson, contentDir, downloadDir + contentBackupName);

										AppLogger.info(logTag, "App contentMinor update: start version - " + getSession().getDataStore().getContentMinorVersion() + contentMinorFilename);
										startDownload(responseJson, contentMinorFilename, contentType, getActivity().getString(
												ResourceUtil.getStringId(getActivity(), "u2t_txt_minorDown")), new MinorUpdateListener());
									}
								} else {
									// Nothing is newer, so the endpoint is restored and the
									// unchanged reply goes back through the handler.
									restoreOriginalIp();

									postCallback(responseJson);
								}

								failObj.put("result", false);
							}
						} else {
							// The server reported a failure in its header, and its error_text is
							// passed on to the caller.
							restoreOriginalIp();

							AppLogger.info(logTag, "result::false");
							failObj.put("result", false);
							failObj.put("error_text", header.getString("error_text"));

							postCallback(failObj);
						}
					} else {
						restoreOriginalIp();

						AppLogger.info(logTag, "header::notFound");
						failObj.put("result", false);
						failObj.put("error_text", "ZZ0006 response :: header is not found");
						postCallback(failObj);
					}
				} else {
					restoreOriginalIp();

					AppLogger.info(logTag, "resultNotFound");
					failObj.put("result", false);
					failObj.put("error_text", "ZZ0006 response :: result is not found");
					postCallback(failObj);
				}
			} catch (Exception e) {
				// Any exception ends the chain. failObj may be empty or partly filled, and here it
				// is delivered directly rather than posted to the handler.
				restoreOriginalIp();

				e.printStackTrace();
				callback.deliver("callback", callbackId, failObj);
			}
		}
	}

	/**
	 * 서버 버전체크 요청전문 생성
	 */
	public JSONObject makeVersionRequest(Context context) {
		JSONObject reqObj = null;
		try {
			// if not content folder downloaded yet, force major update.
			File contentFolder = new File(contentDir);
			// Without a content folder the stored content versions are reset to 0, so the server
			// sees this install as out of date and offers a major update.
			if (!contentFolder.exists()) {
				getSession().getDataStore().setContentMajorVersion("0");
				getSession().getDataStore().setContentMinorVersion("0");
			}
			// The stored versions are strings. A non-numeric value throws NumberFormatException,
			// which this method's JSONException catch does not handle, so it reaches
			// executeRequest's catch, which restores the endpoint.
			int contentMajorVersion = Integer.parseInt(getSession().getDataStore().getContentMajorVersion());
			int contentMinorVersion = Integer.parseInt(getSession().getDataStore().getContentMinorVersion());
			int metaMajorVersion = Integer.parseInt(getSession().getDataStore().getMetaMajorVersion());
			int metaMinorVersion = Integer.parseInt(getSession().getDataStore().getMetaMinorVersion());

			String phoneVersion = android.os.Build.VERSION.RELEASE;

			int appMajorVersion = 1, appMinorVersion = 0, appBuildVersion = 0;

			try {
				appBuildVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				String packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				StringTokenizer tokens = new StringTokenizer(packageVersion, ".");
				if (tokens.hasMoreTokens()) {
					appMajorVersion = Integer.parseInt(tokens.nextToken().trim());
				}
				if (tokens.hasMoreTokens()) {
					appMinorVersion = Integer.parseInt(tokens.nextToken().trim());
				}
				if (tokens.hasMoreTokens()) {
					appBuildVersion = Integer.parseInt(tokens.nextToken().trim());
				} else {
					appBuildVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			boolean customerVersion = getSession().getDataStore().isAppTester();

			// Side effect: this sets the static displayType that later download URLs use.
			displayType = AppUtils.isLargeTablet(context) ? "TABLET" : "PHONE";

			// Json Request
			reqObj = JsonUtil.addHeader(null, "ZZ0006", "");
			reqObj = JsonUtil.addBodyString(reqObj, "app_key", getSession().getDataStore().getAppKey());
			reqObj = JsonUtil.addBodyInt(reqObj, "content_minor_version", contentMinorVersion);
			reqObj = JsonUtil.addBodyInt(reqObj, "app_build_version", appBuildVersion);
			reqObj = JsonUtil.addBodyBoolean(reqObj, "app_tester", customerVersion);
			reqObj = JsonUtil.addBodyInt(reqObj, "app_minor_version", appMinorVersion);
			reqObj = JsonUtil.addBodyString(reqObj, "os_version", phoneVersion);
			reqObj = JsonUtil.addBodyInt(reqObj, "content_major_version", contentMajorVersion);
			reqObj = JsonUtil.addBodyInt(reqObj, "app_major_version", appMajorVersion);
			reqObj = JsonUtil.addBodyInt(reqObj, "meta_minor_version", metaMinorVersion);
			reqObj = JsonUtil.addBodyString(reqObj, "os_type", "Android");
			reqObj = JsonUtil.addBodyString(reqObj, "display_type", displayType);
			reqObj = JsonUtil.addBodyInt(reqObj, "meta_major_version", metaMajorVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reqObj;
	}

	/**
	 * downloadUpdateFile
	 * 
	 * @param filename 다운로드할 파일명
	 * @param updateType 업데이트 종류 (app, content)
	 * @param downloadMessage 진행 표시 메시지
	 * @param callback 다운로드 완료 콜백
	 * @throws Exception
	 */
	public boolean startDownload(JSONObject obj, String filename, String updateType, String downloadMessage, ResultCallback callback) throws Exception {
		boolean result = true;
		try {
			// download request
			JSONObject reqObj = makeDownloadRequest(filename, AppConfig.updateDir + "/" + updateType + "?file_name=" + filename + "&mode=" + 1 + "&os_type=Android&display_type="
					+ displayType, "direct", downloadMessage);
			AppLogger.info(logTag, reqObj.toString());

			// download
			getSession().callPlugin("DOWNLOAD", reqObj, callback);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * 다운로드 요청 전문 생성 JSONObject
	 * 
	 * @param displayName 저장할 파일명
	 * @param uri 다운로드 주소
	 * @param type 다운로드 방식
	 * @param message 진행 표시 메시지
	 */
	public JSONObject makeDownloadRequest(String displayName, String uri, String type, String message) {
		JSONObject reqObj = null;
		JSONObject pObj = null;
		JSONObject progressObj = null; // appearance
		try {
			reqObj = JsonUtil.addHeader(null, "", "sessionid1");
			pObj = new JSONObject();
			reqObj.put("param", pObj);
			pObj.put("display_name", displayName);
			pObj.put("uri", uri);

			// A single-entry list: file id 0, saved to downloadDir under displayName, overwriting
			// any existing file.
			JSONObject uriListObj = new JSONObject();
			JSONArray uriListArr = new JSONArray();
			uriListObj.put("uri", uri);
			uriListObj.put("file_id", 0);
			uriListObj.put("target_path", downloadDir + displayName);
			uriListObj.put("target_path_type", "external");
			uriListObj.put("overwrite", true);
			uriListArr.put(uriListObj);
			pObj.put("uri_list", uriListArr);

			AppLogger.debug(logTag, "makeDownloadFileObject() message = " + message);

			progressObj = new JSONObject();
			progressObj.put("title", "");
			progressObj.put("message", message);
			// Asks the download plugin to show its native progress display with the given message
			// and an empty title.
			progressObj.put("provider", "native");

			pObj.put("callback", "");
			pObj.put("type", "full_list");
			pObj.put("progress", progressObj);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reqObj;
	}

	/**
	 * 다운로드 폴더에 남아있는 파일 삭제
	 */
	public void deleteDownloadedFile(String filename) {
		// Does nothing if the file is missing, and the result of delete is ignored.
		String filePath = downloadDir + filename;
		File oldFile = new File(filePath);
		if (oldFile.exists()) {
			AppLogger.info(logTag, filename + "  Exist File Delete");
			oldFile.delete();
		}
	}

	/**
	 * 다운로드한 압축 파일을 대상 폴더에 풀고 원본 파일 삭제
	 */
	public boolean copyDownloadedFile(String targetDir, String filename) {
		String filePath = downloadDir + filename;
		File in = new File(filePath);
		File dest = new File(targetDir);

		try {
			// The archive is deleted whether or not the unzip worked, so a failed install can't be
			// retried from the same download.
			boolean success = ZipUtil.unzip(in, dest);

			deleteDownloadedFile(filename);

			try {
				// A short fixed pause after unzipping and deleting, before the result is returned
				// to the listener.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return success;
		} catch (Exception e) {
			e.printStackTrace();

			// Any exception counts as a failed install, and the caller's else branch handles it.
			return false;
		}
	}

	/**
	 * Application Upgrade
	 */
	private void installApkFile(Activity activity, String appFilename) throws Exception {
		BufferedOutputStream bos = null;
		InputStream in = null;

		File tmpFile = null;
		File outFile;
		File path;

		// Target for large APKs: the external storage root under AppConfig.apkFileName.
		String directory = Environment.getExternalStorageDirectory() + "/" + AppConfig.apkFileName;

		tmpFile = new File(downloadDir + appFilename);
		try {
			in = new FileInputStream(tmpFile);

			// available() on a FileInputStream gives the bytes left in the file. Files above this
			// fixed threshold are copied to external storage, and smaller ones are streamed into
			// the app's private files.
			if (in.available() > 6291456) {
				// 큰 파일은 외부 저장소로 복사해서 설치
				copyFile(tmpFile.getAbsolutePath(), directory);
				path = new File(directory);
			} else {
				bos = new BufferedOutputStream(activity.openFileOutput(AppConfig.apkFileName, Context.MODE_WORLD_READABLE), 8000);
				byte[] buf = new byte[1024 * 10];
				int read;

				while (true) {
					read = in.read(buf);
					if (read == -1)
						break;
					bos.write(buf, 0, read);
				}
				bos.flush();
				bos.close();
				in.close();
				// getFileStreamPath resolves the same file that openFileOutput wrote. The version
				// check deletes this path on later runs that have no app update.
				path = activity.getBaseContext().getFileStreamPath(AppConfig.apkFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the method returns before the installer is launched, and the finally
			// block still runs.
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The downloaded APK is always removed from downloadDir, whether the copy worked or
			// not.
			tmpFile.delete();
		}

		AppLogger.info("AppUpgrade", "app Location :" + path);

		Intent app_install = new Intent(Intent.ACTION_VIEW);

		// NEW_TASK is added so the installer starts as its own task.
		app_install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		outFile = path;

		Uri apkUri = Uri.fromFile(outFile);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			apkUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", outFile);
			app_install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			app_install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		app_install.setDataAndType(apkUri, "application/vnd.android.package-archive");

		activity.startActivity(app_install);
	}

	/**
	 * 파일 복사
	 * 
	 * @param srFile 원본 파일 경로
	 * @param dtFile 대상 파일 경로
	 */
	private boolean copyFile(String srFile, String dtFile) throws Exception {
		File sourceFile = new File(srFile);
		// A missing source returns false and copies nothing. I/O errors are logged and then
		// rethrown.
		if (!sourceFile.exists()) {
			AppLogger.info(logTag, "File not Found : " + srFile);
			return false;
		}

		File targetFile = new File(dtFile);
		try {
			FileInputStream fi = new FileInputStream(sourceFile);
			FileOutputStream fo = new FileOutputStream(targetFile);
			FileChannel src = fi.getChannel();
			FileChannel dst = fo.getChannel();

			// Copies the whole source in one channel transfer starting at position 0 of the
			// target.
			dst.transferFrom(src, 0, src.size());
			dst.close();
			src.close();
			fo.close();
			fi.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return true;
	}

	/**
	 * Deletes depth first, removing each child after its own subtree. For a directory argument,
	 * only its contents are removed and the directory itself is kept.
	 */
	public void deleteFileTree(File p_file) {
		AppLogger.info("FileUtil", "file.getAbsolutePath()" + p_file.getAbsolutePath());
		if (p_file.getAbsolutePath() == "") {
			AppLogger.info("FileUtil", "Error delete file" + p_file);
			return;
		}
		if (p_file.isDirectory()) {
			for (File child : p_file.listFiles()) {
				deleteFileTree(child);
				AppLogger.info("FileUtil", "delete directory" + child.getAbsolutePath() + ", name:" + child.getName());
				try {
					child.delete();
				} catch (Exception e) {
				}
			}
		} else {
			try {
				AppLogger.info("FileUtil", "delete file" + p_file.getAbsolutePath() + ", name:" + p_file.getName());
				p_file.delete();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Activity를 현재 실행되고 있는 프로세스에서 Kill하고 Application을 다시 시작하는 메소드
	 */
	public void killProcessAndRestart(final Activity activity) {

		int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		// Before Froyo, restartPackage is called right away. On later versions a background thread
		// waits for the app to move to the background first.
		if (sdkVersion < Build.VERSION_CODES.FROYO) {
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
			activityManager.restartPackage(activity.getPackageName());
		} else {
			new Thread(new Runnable(){
				@Override
				public void run() {
					ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
					String packageName = activity.getApplicationInfo().processName;
					while (true) {
						// Scans the running processes for this app's process name. Once its
						// importance reaches IMPORTANCE_BACKGROUND or lower priority,
						// restartPackage is called, and until then the thread yields and scans
						// again.
						for (ActivityManager.RunningAppProcessInfo procInfo : activityManager.getRunningAppProcesses()) {
							if (procInfo.processName.equals(packageName)) {
								if (procInfo.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
									activityManager.restartPackage(activity.getPackageName());
								} else {
									Thread.yield();
								}
								break;
							}
						}
					}
				}
			}, "Process Killer").start();
		}
	}

	/**
	 * callback trigging
	 */
	private void postCallback(final JSONObject obj) {
		// Posts the delivery to the handler so the caller's callback runs on the handler's thread
		// instead of inside the plugin callback that received the reply.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.deliver("callback", callbackId, obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public boolean isValid(JSONObject data, String baseDir, String fileName) {
		return true;
	}

	public boolean isAllowed(String filename) {
		return true;
	}
}
