/*
 * Loads a JSON settings object and copies its values into static fields of UiDefaults and
 * AppConfig. fetchConfigJson picks the source from AppConfig's resource type: an HTTP GET for
 * modes 3 and 5, the app's assets under "contents/" for mode 2, and a local file URI for modes 1
 * and 4. loadAppConfig calls it once and then walks the top-level flags and the URL, PROGRESS,
 * TITLEBAR, TOOLBAR, SECURITY, HISTORY, WEBVIEW, SIDEVIEW and PUSH sections in that order. A
 * missing section usually resets its fields to fixed defaults, while a missing top-level flag
 * leaves its field as it was. readStreamToString turns the asset and file streams into text for
 * parsing.
 */
package com.galvetia.bizmob.core.util.style;

import android.content.Context;
import android.graphics.Color;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.util.image.ImageHelper;
import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies values from a JSON config file into the static fields of UiDefaults and AppConfig.
 */
public class AppConfigReader {

	/**
	 * Fills the static fields in one pass and returns false on every path, so callers learn what
	 * was loaded only from the fields themselves. Any exception thrown partway through ends the
	 * pass, leaving earlier sections written and later ones unchanged.
	 */
	public static boolean loadAppConfig(final Context context,
			final String fileName) {

		try {
			// A null result, from a failed fetch or an unknown resource type, skips the whole
			// block, so every field keeps whatever it held before this call.
			JSONObject json = fetchConfigJson(context, fileName);

			if (json != null) {

				// Both URL fields are written on every non-null load, either from the file or
				// reset to an empty string and an empty array, so readers never see a null
				// mainUrls after a load.
				if (json.has("URL")) {
					JSONObject url = json.getJSONObject("URL");

					if (url.has("LOGIN")) {
						UiDefaults.loginUrl = url.getString("LOGIN");
					} else {
						UiDefaults.loginUrl = "";
						AppLogger.info("AppConfigReader",
								"URL : LOGIN not found!!");
					}

					if (url.has("MAIN")) {
						UiDefaults.mainUrls = url.getJSONArray("MAIN");
					} else {
						UiDefaults.mainUrls = new JSONArray();
						AppLogger.info("AppConfigReader",
								"URL : MAIN not found!!");
					}

				} else {
					UiDefaults.mainUrls = new JSONArray();
					UiDefaults.loginUrl = "";
				}

				// These top-level flags are written only when their key is present; there is no
				// else branch, so an absent key keeps the field's earlier value rather than
				// resetting it.
				if (json.has("CHECK_ROOTED")) {
					UiDefaults.checkRooted = json.getBoolean("CHECK_ROOTED");
				}

				if (json.has("CHECK_APP_HASH_KEY")) {
					UiDefaults.checkAppHashKey = json
							.getBoolean("CHECK_APP_HASH_KEY");
				}

				if (json.has("CHECK_CONTENTS_INTEGRITY")) {
					UiDefaults.checkContentsIntegrity = json
							.getBoolean("CHECK_CONTENTS_INTEGRITY");
				}

				if (json.has("USE_ENCRYPTED_COMM")) {
					UiDefaults.useEncryptedComm = json
							.getBoolean("USE_ENCRYPTED_COMM");
				}

				if (json.has("USE_NOTICE")) {
					UiDefaults.useNotice = json.getBoolean("USE_NOTICE");
				}

				if (json.has("USE_NETWORK_STATUS_CHECKER")) {
					UiDefaults.useNetworkStatusChecker = json
							.getBoolean("USE_NETWORK_STATUS_CHECKER");
				}

				if (json.has("USE_OLD_SET_APP_LAYOUT")) {
					UiDefaults.useOldSetAppLayout = json
							.getBoolean("USE_OLD_SET_APP_LAYOUT");
				}

				// An absent PROGRESS section, or one without IMAGEPATH, gives an empty path rather
				// than keeping the old one.
				if (json.has("PROGRESS")) {
					JSONObject url = json.getJSONObject("PROGRESS");

					if (url.has("IMAGEPATH")) {
						UiDefaults.progressImagePath = url.getString("IMAGEPATH");
					} else {
						UiDefaults.progressImagePath = "";
					}

				} else {
					UiDefaults.progressImagePath = "";
				}

				if (json.has("TITLEBAR")) {
					JSONObject url = json.getJSONObject("TITLEBAR");

					if (url.has("TEXTCOLOR")) {
						try {
							// Parsing as a long and then casting lets eight-digit ARGB hex fit:
							// "FF000000" parses to 4278190080, and the cast wraps it to -16777216,
							// an opaque black color int. A leading "#" makes parseLong throw.
							UiDefaults.titleBarTextColor = (int) Long.parseLong(url.getString("TEXTCOLOR"), 16);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// If the parse above failed, this copies whatever titleBarTextColor held
						// before, because the catch only prints the error.
						AppConfig.titleTextColor = UiDefaults.titleBarTextColor;
					} else {
						// Only AppConfig.titleTextColor gets the white default here;
						// UiDefaults.titleBarTextColor is left as it was.
						AppConfig.titleTextColor = Color.rgb(255, 255, 255);
						AppLogger.info("AppConfigReader",
								"TITLEBAR : TEXTCOLOR not found!!");
					}

					// An absent BACKGROUNDCOLOR keeps the earlier value, while a value that fails
					// to parse falls back to white.
					if (url.has("BACKGROUNDCOLOR")) {

						try {
							UiDefaults.titleBarBackgroundColor = (int) Long.parseLong(url.getString("BACKGROUNDCOLOR"), 16);
						} catch (Exception e) {
							UiDefaults.titleBarBackgroundColor = Color.rgb(255, 255, 255);
						}
					}

					// VISIBLE wins when present; DEFAULT_VISIBLE is read only when VISIBLE is
					// absent, and false is used when both are missing. The image and back-button
					// keys below follow the same two-step lookup.
					if (url.has("VISIBLE")) {
						UiDefaults.titleBarVisible = url.getBoolean("VISIBLE");
					} else {
						UiDefaults.titleBarVisible = false;
						AppLogger.info("AppConfigReader",
								"TITLEBAR : VISIBLE not found!!");

						if (url.has("DEFAULT_VISIBLE")) {
							UiDefaults.titleBarVisible = url
									.getBoolean("DEFAULT_VISIBLE");
						} else {
							UiDefaults.titleBarVisible = false;
							AppLogger
									.info("AppConfigReader",
											"TITLEBAR : DEFAULT_VISIBLE not found!!");
						}
					}

					if (url.has("BACKGROUNDIMAGE")) {
						UiDefaults.titleBarImage = url
								.getString("BACKGROUNDIMAGE");
					} else {
						UiDefaults.titleBarImage = "";
						AppLogger.info("AppConfigReader",
								"TITLEBAR : BACKGROUNDIMAGE not found!!");

						if (url.has("DEFAULT_IMAGE")) {
							UiDefaults.titleBarImage = url
									.getString("DEFAULT_IMAGE");
						} else {
							UiDefaults.titleBarImage = "";
							AppLogger.info("AppConfigReader",
									"TITLEBAR : DEFAULT_IMAGE not found!!");
						}
					}

					if (url.has("BACKBUTTONIMAGE")) {
						UiDefaults.backButtonImage = url
								.getString("BACKBUTTONIMAGE");
					} else {
						UiDefaults.backButtonImage = "";
						AppLogger.info("AppConfigReader",
								"TITLEBAR : BACKBUTTONIMAGE not found!!");

						if (url.has("DEFAULT_BACKBUTTONIMAGE")) {
							UiDefaults.backButtonImage = url
									.getString("DEFAULT_BACKBUTTONIMAGE");
						} else {
							UiDefaults.backButtonImage = "";
							AppLogger.info("AppConfigReader",
									"TITLEBAR : DEFAULT_BACKBUTTONIMAGE not found!!");
						}
					}

					// Height and text size are read as ints with defaults of 44 and 22 when
					// absent.
					if (url.has("HEIGHT")) {
						UiDefaults.barHeight = url.getInt("HEIGHT");
					} else {
						UiDefaults.barHeight = 44;
						AppLogger.info("AppConfigReader",
								"TITLEBAR : HEIGHT not found!!");
					}

					if (url.has("TEXTSIZE")) {
						UiDefaults.titleTextSize = url.getInt("TEXTSIZE");
					} else {
						UiDefaults.titleTextSize = 22;
						AppLogger.info("AppConfigReader",
								"TITLEBAR : TEXTSIZE not found!!");
					}

					if (url.has("USEBACKBUTTON")) {
						UiDefaults.useBackButton = url
								.getBoolean("USEBACKBUTTON");
					} else {
						UiDefaults.useBackButton = false;
						AppLogger.info("AppConfigReader",
								"TITLEBAR : USEBACKBUTTON not found!!");
					}

					if (url.has("AUTOHIDDEN")) {
						UiDefaults.titleBarAutoHidden = url
								.getBoolean("AUTOHIDDEN");
					} else {
						UiDefaults.titleBarAutoHidden = false;
						AppLogger.info("AppConfigReader",
								"TITLEBAR : LANDSCAPEHIDDEN not found!!");
					}

					// fixLayers is stored as the raw JSON object and is null when the key is
					// absent, so readers must check for null.
					if (url.has("FIXLAYER")) {
						UiDefaults.fixLayers = url.getJSONObject("FIXLAYER");
					} else {
						UiDefaults.fixLayers = null;
					}

				} else {

					// Without a TITLEBAR section these fields are reset, but
					// titleBarBackgroundColor, UiDefaults.titleBarTextColor and fixLayers are not
					// touched and keep their earlier values.
					AppConfig.titleTextColor = Color.rgb(255, 255, 255);
					UiDefaults.titleBarVisible = false;
					UiDefaults.titleBarImage = "";
					UiDefaults.backButtonImage = "";
					UiDefaults.barHeight = 44;
					UiDefaults.titleTextSize = 22;
					UiDefaults.useBackButton = false;
					UiDefaults.titleBarAutoHidden = false;
				}

				// TOOLBAR uses the same lookup as TITLEBAR: VISIBLE before DEFAULT_VISIBLE and
				// BACKGROUNDIMAGE before DEFAULT_IMAGE, with a height of 44 when none is given.
				if (json.has("TOOLBAR")) {
					JSONObject url = json.getJSONObject("TOOLBAR");

					if (url.has("VISIBLE")) {
						UiDefaults.toolbarVisible = url.getBoolean("VISIBLE");
					} else {
						UiDefaults.toolbarVisible = false;
						AppLogger.info("AppConfigReader",
								"BOTTOM_TOOLBAR : VISIBLE not found!!");

						if (url.has("DEFAULT_VISIBLE")) {
							UiDefaults.toolbarVisible = url
									.getBoolean("DEFAULT_VISIBLE");
						} else {
							UiDefaults.toolbarVisible = false;
							AppLogger
									.info("AppConfigReader",
											"BOTTOM_TOOLBAR : DEFAULT_VISIBLE not found!!");
						}
					}

					if (url.has("BACKGROUNDIMAGE")) {
						UiDefaults.toolbarImage = url.getString("BACKGROUNDIMAGE");
					} else {
						UiDefaults.toolbarImage = "";
						AppLogger.info("AppConfigReader",
								"TOOLBAR : BACKGROUNDIMAGE not found!!");

						if (url.has("DEFAULT_IMAGE")) {
							UiDefaults.toolbarImage = url
									.getString("DEFAULT_IMAGE");
						} else {
							UiDefaults.toolbarImage = "";
							AppLogger.info("AppConfigReader",
									"TOOLBAR : DEFAULT_IMAGE not found!!");
						}
					}

					if (url.has("HEIGHT")) {
						UiDefaults.toolbarHeight = url.getInt("HEIGHT");
					} else {
						UiDefaults.toolbarHeight = 44;
						AppLogger.info("AppConfigReader",
								"TOOLBAR : HEIGHT not found!!");
					}

					if (url.has("AUTOHIDDEN")) {
						UiDefaults.toolbarAutoHidden = url.getBoolean("AUTOHIDDEN");
					} else {
						UiDefaults.toolbarAutoHidden = false;
						AppLogger.info("AppConfigReader",
								"TOOLBAR : LANDSCAPEHIDDEN not found!!");
					}

				} else {
					UiDefaults.toolbarVisible = false;
					UiDefaults.toolbarImage = "";
					UiDefaults.toolbarHeight = 44;
					UiDefaults.toolbarAutoHidden = false;
				}

				// allowedDomains becomes null, not an empty array, when the section or the key is
				// missing, so readers must handle null.
				if (json.has("SECURITY")) {
					JSONObject url = json.getJSONObject("SECURITY");

					if (url.has("ALLOWED_DOMAIN")) {
						UiDefaults.allowedDomains = url
								.getJSONArray("ALLOWED_DOMAIN");
					} else {
						UiDefaults.allowedDomains = null;
					}

				} else {
					UiDefaults.allowedDomains = null;
				}

				// A MAXCOUNT of zero or less becomes 100. A HISTORY section without MAXCOUNT
				// leaves the count unchanged rather than resetting it.
				if (json.has("HISTORY")) {
					JSONObject url = json.getJSONObject("HISTORY");

					if (url.has("MAXCOUNT")) {
						int maxNo = url.getInt("MAXCOUNT");

						if (maxNo <= 0) {
							UiDefaults.maxHistoryCount = 100;
						} else {
							UiDefaults.maxHistoryCount = maxNo;
						}
					}

				} else {
					UiDefaults.maxHistoryCount = 100;
				}

				// WEBVIEW also writes maxHistoryCount and is handled after HISTORY, so it
				// overrides it. For example, HISTORY MAXCOUNT 50 together with a WEBVIEW section
				// lacking MAXIMUMCOUNT ends at 100.
				if (json.has("WEBVIEW")) {
					JSONObject url = json.getJSONObject("WEBVIEW");

					if (url.has("MAXIMUMCOUNT")) {
						int countNo = url.getInt("MAXIMUMCOUNT");

						if (countNo <= 0) {
							UiDefaults.maxHistoryCount = 100;
						} else {
							UiDefaults.maxHistoryCount = countNo;
						}

					} else {
						UiDefaults.maxHistoryCount = 100;
					}

					// A missing NORMAL gives -1, which as an Android color int is opaque white. A
					// parse failure is only printed, and the earlier value stays.
					if (url.has("BACKGROUNDCOLOR")) {
						JSONObject color = url.getJSONObject("BACKGROUNDCOLOR");

						try {
							if (color.has("NORMAL")) {
								UiDefaults.webViewBackgroundColor = (int) Long.parseLong(color
										.getString("NORMAL"), 16);
							} else {
								UiDefaults.webViewBackgroundColor = -1;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Unlike the colors above, this parse has no local try, so a malformed value
					// throws to the outer catch and the SIDEVIEW and PUSH sections are never read.
					if (url.has("DIALOGOUTSIDECOLOR")) {
						UiDefaults.dialogOutsideColor = (int) Long
								.parseLong(url.getString("DIALOGOUTSIDECOLOR"),
										16);
					} else {
						// The default "80000000" parses to 2147483648, and the cast wraps it to
						// Integer.MIN_VALUE: alpha 0x80 over black, which is half-transparent
						// black.
						UiDefaults.dialogOutsideColor = (int) Long.parseLong(
								"80000000", 16);
					}

				} else {
					UiDefaults.maxHistoryCount = 100;
					UiDefaults.webViewBackgroundColor = -1;
					UiDefaults.dialogOutsideColor = (int) Long
							.parseLong("80000000", 16);
				}

				// Side view sizes are kept as strings exactly as given; nothing here parses or
				// checks them.
				if (json.has("SIDEVIEW")) {
					JSONObject url = json.getJSONObject("SIDEVIEW");

					if (url.has("LEFT")) {
						JSONObject left = url.getJSONObject("LEFT");

						if (left.has("URL")) {
							UiDefaults.leftSideViewUrl = left.getString("URL");
						} else {
							UiDefaults.leftSideViewUrl = "";
							AppLogger.info("AppConfigReader",
									"URL : SLIDE_MENU_LEFT_URL not found!!");
						}

						if (left.has("SIZE")) {
							UiDefaults.leftSideViewSize = left.getString("SIZE");
						} else {
							UiDefaults.leftSideViewSize = "";
							AppLogger.info("AppConfigReader",
									"URL : SLIDE_MENU_LEFT_SIZE not found!!");
						}

					} else {
						UiDefaults.leftSideViewUrl = "";
						UiDefaults.leftSideViewSize = "";
					}

					if (url.has("RIGHT")) {
						JSONObject left = url.getJSONObject("RIGHT");

						if (left.has("URL")) {
							UiDefaults.rightSideViewUrl = left.getString("URL");
						} else {
							UiDefaults.rightSideViewUrl = "";
							AppLogger.info("AppConfigReader",
									"URL : SLIDE_MENU_RIGHT_URL not found!!");
						}

						if (left.has("SIZE")) {
							UiDefaults.rightSideViewSize = left.getString("SIZE");
						} else {
							UiDefaults.rightSideViewSize = "";
							AppLogger.info("AppConfigReader",
									"URL : SLIDE_MENU_RIGHT_SIZE not found!!");
						}

					} else {
						UiDefaults.rightSideViewUrl = "";
						UiDefaults.rightSideViewSize = "";
					}

					if (url.has("MODE")) {
						UiDefaults.sideViewMode = url.getString("MODE");
					} else {
						UiDefaults.sideViewMode = "";
						AppLogger.info("AppConfigReader",
								"URL : SLIDE_MENU_MODE not found!!");
					}

					if (url.has("BACKGROUNDVISIBLE")) {
						UiDefaults.sideViewBackgroundVisible = url
								.getBoolean("BACKGROUNDVISIBLE");
					} else {
						UiDefaults.sideViewBackgroundVisible = false;
						AppLogger.info("AppConfigReader",
								"URL : SLIDE_MENU_MODE not found!!");
					}

					// A malformed BACKGROUNDCOLOR throws to the outer catch, which skips the PUSH
					// section that follows.
					if (url.has("BACKGROUNDCOLOR")) {
						UiDefaults.sideViewBackgroundColor = (int) Long.parseLong(url
								.getString("BACKGROUNDCOLOR"), 16);
					} else {
						UiDefaults.sideViewBackgroundColor = 0;
						AppLogger
								.info("AppConfigReader",
										"URL : SLIDE_MENU_BACKGROUNDCOLOR not found!!");
					}

				} else {
					UiDefaults.leftSideViewSize = "";
					UiDefaults.leftSideViewUrl = "";
					UiDefaults.rightSideViewSize = "";
					UiDefaults.rightSideViewUrl = "";
					UiDefaults.sideViewMode = "";
					UiDefaults.sideViewBackgroundVisible = false;
					UiDefaults.sideViewBackgroundColor = 0;
				}

				// Both push values fall back to empty strings, never null, when their key or the
				// section is missing.
				if (json.has("PUSH")) {
					JSONObject url = json.getJSONObject("PUSH");

					if (url.has("URL")) {
						UiDefaults.pushUrl = url.getString("URL");
					} else {
						UiDefaults.pushUrl = "";
						AppLogger.info("AppConfigReader",
								"PUSH : PUSH_URL not found!!");
					}

					if (url.has("PRODUCTID")) {
						UiDefaults.pushProductId = url.getString("PRODUCTID");
					} else {
						UiDefaults.pushProductId = "";
						AppLogger.info("AppConfigReader",
								"PUSH : PRODUCTID not found!!");
					}

				} else {
					UiDefaults.pushUrl = "";
					UiDefaults.pushProductId = "";
				}
			}

		} catch (Exception e) {
			// Exceptions are only printed, so a bad key type, such as a string where getBoolean
			// expects a boolean, stops the pass with the fields written so far.
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the parsed object, or null when the file is missing, the request times out, the
	 * status is not 200, the mode is unknown, or parsing fails. The generic catch below takes the
	 * JSON and IO errors too, so callers see null rather than an exception.
	 */
	public static JSONObject fetchConfigJson(final Context context,
			final String pathOrUrl) throws JSONException, IOException {
		JSONObject jsonObject = null;

		try {
			// The resource type arrives as a string; one that is not a number throws
			// NumberFormatException, which lands in the generic catch and yields null.
			int mode = Integer.parseInt(AppConfig.getInstance(
					context).getResourceType());
			// Modes 3 and 5 run the same HTTP code: an HTTP/1.1 GET to the URL resolved by
			// ImageHelper, with 3000 ms connect and read timeouts.
			if (mode == 3) {
				// server contents type
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams,
						"utf-8");
				HttpConnectionParams.setConnectionTimeout(httpParams,
						3000);

				// Socket read timeout in milliseconds.
				HttpConnectionParams.setSoTimeout(httpParams,
						3000);

				final HttpClient httpClient = new DefaultHttpClient(httpParams);
				final HttpGet httpGet = new HttpGet(ImageHelper.resolveUrl(pathOrUrl));

				AppLogger.info(
						"AppConfigReader",
						"JSONUTIL: " + httpGet + " , "
								+ ImageHelper.resolveUrl(pathOrUrl));

				// A read that exceeds the socket timeout raises SocketTimeoutException, which is
				// logged as "Can't Connect" below.
				final HttpResponse response = httpClient.execute(httpGet);

				int statusCode = response.getStatusLine().getStatusCode();

				// Any status other than 200 leaves jsonObject null without raising an error.
				if (statusCode == 200) {
					final HttpEntity entity = response.getEntity();
					final String datasets = EntityUtils.toString(entity,
							"UTF-8");
					// The body must be a JSON object; a top-level array makes the JSONObject
					// constructor throw, and the method returns null.
					jsonObject = new JSONObject(datasets);
				}

			} else if (mode == 2) {
				// assets type
				InputStream inputStream = context.getAssets().open(
						"contents/" + pathOrUrl);

				// Asset paths are always looked up relative to the "contents/" folder, whatever
				// pathOrUrl holds.
				String json = AppConfigReader.readStreamToString(inputStream);
				jsonObject = new JSONObject(json);
				inputStream.close();

			} else if (mode == 1) {
				// LOCAL type

				URI uri = URI.create(ImageUtil.resolveUrl(
						AppConfig.resourceType, pathOrUrl));

				// File(URI) needs an absolute file URI; any other form throws
				// IllegalArgumentException, caught below as a generic failure.
				File file = new File(uri);

				FileInputStream inputStream = new FileInputStream(file);

				String datasets = AppConfigReader
						.readStreamToString(inputStream);
				jsonObject = new JSONObject(datasets);
				inputStream.close();

			} else if (mode == 4) {
				// LOCAL type

				URI uri = URI.create(ImageUtil.resolveUrl(
						4, pathOrUrl));

				// Mode 4 resolves the path with a fixed mode of 4 instead of AppConfig.resourceType, as
				// mode 1 does.
				File file = new File(uri);

				// Mode 4 reads the same way as mode 1, with the file path resolved by ImageUtil
				// for mode 4.
				FileInputStream inputStream = new FileInputStream(file);

				String datasets = AppConfigReader
						.readStreamToString(inputStream);
				jsonObject = new JSONObject(datasets);
				inputStream.close();

			} else if (mode == 5) {
				// server contents type
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams,
						"utf-8");
				HttpConnectionParams.setConnectionTimeout(httpParams,
						3000);

				// Socket read timeout in milliseconds.
				HttpConnectionParams.setSoTimeout(httpParams,
						3000);

				final HttpClient httpClient = new DefaultHttpClient(httpParams);
				final HttpGet httpGet = new HttpGet(ImageHelper.resolveUrl(pathOrUrl));

				AppLogger.info(
						"AppConfigReader",
						"JSONUTIL: " + httpGet + " , "
								+ ImageHelper.resolveUrl(pathOrUrl));

				final HttpResponse response = httpClient.execute(httpGet);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == 200) {
					final HttpEntity entity = response.getEntity();
					final String datasets = EntityUtils.toString(entity,
							"UTF-8");
					jsonObject = new JSONObject(datasets);
				}

			}

		} catch (FileNotFoundException e1) {
			// The message logs the URL as ImageHelper resolves it, which can differ from the file
			// path ImageUtil built for modes 1 and 4.
			AppLogger.info("AppConfigReader",
					"FileNotFoundException : " + ImageHelper.resolveUrl(pathOrUrl));
		} catch (SocketTimeoutException e) {
			AppLogger.info("AppConfigReader",
					"Can't Connect : " + ImageHelper.resolveUrl(pathOrUrl));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Reads the stream in 4096-byte chunks and decodes each chunk separately with the platform
	 * default charset. The stream is not closed here; the callers close it.
	 */
	public static String readStreamToString(InputStream stream) {
		StringBuffer contents = new StringBuffer();
		int readLength = 0;
		byte[] buffer = new byte[4096];

		try {
			while ((readLength = stream.read(buffer)) != -1) {
				String datas = new String(buffer, 0, readLength);

				// A chunk is dropped only when all of it is a single newline, tab or carriage
				// return, as when one read returns just "\n". Line breaks inside larger chunks are
				// kept, which JSON parsing accepts.
				if (!datas.equals("\n") && !datas.equals("\t")
						&& !datas.equals("\r")) {
					contents.append(new String(buffer, 0, readLength));
				}
			}
		} catch (IOException e) {
			// A read error ends the loop, and whatever text was read so far is returned, which
			// then usually fails JSON parsing in the caller.
			e.printStackTrace();
		}

		return contents.toString();
	}
}
