/*
 * Resolves storage-type names to absolute paths, reads extensions and MIME types, and copies,
 * moves, deletes, lists or tests files, reading paths that start with ImageUtil.assetPrefix from
 * the app's assets through BMCInit.appContext. rename either calls File.renameTo inside one folder
 * or runs copyDirectory then deleteRecursively across folders. copyDirectory recurses over
 * children and hands single files to copyFile after creating their parent folders.
 * getDirectoryInfo reports a folder's direct children as JSON. No state is shared beyond the TAG
 * log label.
 */
package com.galvetia.bizmob.core.util.file;

import android.content.res.AssetManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtil {

	public static String TAG = "FileUtil";

	// ファイル名より拡張子を抜出し
	public static String getExtension(String fileName) {
		// Returns the text after the last dot, or an empty string when there is no dot, keeping
		// its case: "photo.JPG" gives idx 5, then 6, so "JPG"; "README" gives idx = length, so "";
		// "a.tar.gz" gives "gz".
		int idx = fileName.lastIndexOf('.');
		if (idx == -1) {
			idx = fileName.length();
		} else {
			idx++;
		}
		return fileName.substring(idx);
	}

	// 拡張よりMIMETTYPE名を抜出し
	public static String getMimeType(String path) {
		File f = new File(path);
		// The name is lower-cased before lookup, so "/a/B.PNG" is looked up as "png"; an extension
		// MimeTypeMap does not know yields null.
		String fileName = f.getName().toLowerCase();
		String ext = FileUtil.getExtension(fileName);

		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		return myMime.getMimeTypeFromExtension(ext);
	}

	// イメージファイル判定
	public static boolean isImageFile(String fileName) {
		// Lower-cases the extension, so "x.JPEG" is an image while "x.webp" or a name without a
		// dot is not.
		String ext = FileUtil.getExtension(fileName).toLowerCase();
		if (ext.equals("jpg")) {
			return true;
		} else if (ext.equals("jpeg")) {
			return true;
		} else if (ext.equals("bmp")) {
			return true;
		} else if (ext.equals("png")) {
			return true;
		} else if (ext.equals("gif")) {
			return true;
		} else {
			return false;
		}
	}

	// 種別に応じて絶対パスに変換
	public static String resolvePath(String type, String path) {

		// A path already under the internal data folder or the external storage root is returned
		// as is, whatever the type, so an already resolved path is not prefixed twice.
		if (path.startsWith(ImageUtil.dataDir)) {
			AppLogger.info(TAG, "internal AbsolutePath : " + path);
			return path;
		}

		if (path.startsWith(Environment.getExternalStorageDirectory()
				.getAbsolutePath())) {
			AppLogger.info(TAG, "external AbsolutePath : " + path);
			return path;
		}

		// "internal", "temporary" and "download" join prefix and path with no separator, while
		// "external", "contents" and "camera" insert "/"; e.g. "camera" with "img.jpg" gives
		// "<external root>/DCIM/Camera/img.jpg". "assets" yields the asset prefix that exists and
		// copyFile recognise, and an unknown type returns the path unchanged after logging.
		String result = path;
		if (type.equals("internal")) {
			result = ImageUtil.dataDir + path;
		} else if (type.equals("external")) {
			result = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + path;
		} else if (type.equals("temporary")) {
			result = AbstractDownloadService.getDownloadPath() + path;
		} else if (type.equals("download")) {
			result = AbstractDownloadService.getDownloadPath() + path;
		} else if (type.equals("contents")) {
			result = ImageUtil.dataDir + ImageUtil.contentsDir + "/" + path;
		} else if (type.equals("absolute")) {
			// 絶対パスはそのまま使用
		} else if (type.equals("camera")) {
			result = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/DCIM/Camera/" + path;
		} else if (type.equals("assets")) {
			AppLogger.info(TAG, ImageUtil.assetPrefix + path);
			result = ImageUtil.assetPrefix + path;
		} else {
			AppLogger.info(TAG, "maybe error : " + path);
		}
		return result;
	}

	/**
	 * Works depth first: for a folder each child is emptied and then deleted, but the folder
	 * itself is kept, so rename deletes the source root afterwards. Delete failures are ignored
	 * and the result is true past the first check.
	 */
	public static boolean deleteRecursively(File file) {
		AppLogger.info("FileUtil", "file.getAbsolutePath()"
				+ file.getAbsolutePath());
		if (file.getAbsolutePath() == "") {
			AppLogger.info("FileUtil", "Error delete file" + file);
			return false;
		}
		

		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
				AppLogger.info("FileUtil", "delete directory"
						+ child.getAbsolutePath() + ", name:" + child.getName());
				try {
					child.delete();
				} catch (Exception e) {
				}
			}
		} else {
			try {
				AppLogger.info("FileUtil", "delete file"
						+ file.getAbsolutePath() + ", name:" + file.getName());
				file.delete();
			} catch (Exception e) {
			}
		}
		return true;
	}

	// ファイル又はフォルダをコピー
	public static boolean copyDirectory(String fromPath, String toPath) {

		// A directory is copied only when every child was copied.
		boolean result = false;

		try {
			File root = new File(fromPath);

			// Children are copied one by one and their results AND-ed, so one failure makes the
			// whole result false while the remaining children are still copied; an empty folder
			// gives true.
			if (root.isDirectory()) {

				String[] filesList = root.list();
				File dir = new File(toPath);
				if (!dir.exists())
					dir.mkdirs();

				result = true;
				for (int i = 0; i < filesList.length; i++) {
					String childFrom = fromPath + "/" + filesList[i];
					String childTo = toPath + "/" + filesList[i];

					if (!new File(childFrom).isDirectory()) {
						result &= copyFile(childFrom, childTo);
					} else {
						result &= copyDirectory(childFrom, childTo);
					}
				}

			} else {

				// Parent folders of the target are created first because FileOutputStream does not
				// create them; an exception from copyFile becomes false.
				createParentDirectories(toPath);
				result = copyFile(fromPath, toPath);

			}

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Moves a file or folder; returns false when the source is missing, a step fails or an
	 * exception is thrown.
	 */
	public static boolean rename(String fromPath, String toPath) {

		boolean result = false;

		try {
			File fileFrom = new File(fromPath);
			boolean isExist = fileFrom.exists();

			if (isExist) {

				AppLogger.info(TAG, "rename to : " + fromPath + " : " + toPath);

				// 移動元と移動先が同じフォルダの場合はファイルコピーを実施しないようにする
				int idx1 = fromPath.lastIndexOf("/");
				int idx2 = toPath.lastIndexOf("/");

				// Compares the folder parts before the last "/": "/a/b/x.txt" to "/a/b/y.txt" is
				// renamed in place, "/a/b/x.txt" to "/a/c/x.txt" is copied and then deleted. A
				// path with no "/" makes substring throw, which the catch turns into false.
				String path_fromPath = fromPath.substring(0, idx1);
				String path_toPath = toPath.substring(0, idx2);

				if (path_fromPath.equals(path_toPath))
				{					
					// 同じフォルダ内でファイル名を変更する
					boolean renameResult = fileFrom.renameTo(new File(toPath));
					if (!renameResult) {
						AppLogger.info(TAG, "fail renameTo : " + fromPath);
						return result;
					} 
				} else {
					// 移動元のファイルやフォルダを移動先へコピーする
					if (!copyDirectory(fromPath, toPath)) {
						return result;
					}

					// 移動元ファイルやフォルダを削除する
					deleteRecursively(fileFrom);
					// Removes the now empty source root, which deleteRecursively leaves in place.
					fileFrom.delete();
				}
				
				// The cross-folder branch reports success only when the copy succeeded; a failed
				// copy leaves the source in place.
				result = true;

			} else {
				AppLogger.info(TAG, "file not exist : " + fromPath);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean exists(String path) {

		// An asset counts as present when AssetManager can open it; replace strips every
		// occurrence of the prefix. Other paths use File.exists.
		if (path.startsWith(ImageUtil.assetPrefix)) {
			AssetManager am = BMCInit.appContext
					.getAssets();
			String inAssetsPath = path.replace(ImageUtil.assetPrefix, "");
			try {
				am.open(inAssetsPath);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		} else {
			File f = new File(path);
			return f.exists();
		}
	}

	/**
	 * Builds {"result": bool, "directory_info": [{"file_path", "is_directory"}, ...]} for direct
	 * children only, without recursion. A missing path gives result false and an empty array, and
	 * after an exception the partly filled object is still returned.
	 */
	public static JSONObject getDirectoryInfo(String path) {
		JSONObject result = new JSONObject();
		JSONArray directoryInfo = new JSONArray();
		try {

			File file = new File(path);
			if (file.exists()) {
				result.put("directory_info", directoryInfo);
				result.put("result", true);

				String[] filesList = file.list();
				for (int i = 0; i < filesList.length; i++) {

					JSONObject jsonObj = new JSONObject();

					File f = new File(path, filesList[i]);
					if (f.isDirectory()) {
						jsonObj.put("file_path", f.getPath());
						jsonObj.put("is_directory", true);
						directoryInfo.put(jsonObj);

					} else {
						jsonObj.put("file_path", f.getPath());
						jsonObj.put("is_directory", false);
						directoryInfo.put(jsonObj);
					}

					AppLogger.info(TAG, "getDirectoryInfo : " + f.getPath());
				}
			} else {
				AppLogger.info(TAG, "notFound : " + null);
				result.put("directory_info", directoryInfo);

				result.put("result", false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		AppLogger.info(TAG, result.toString());
		return result;
	}

	/**
	 * Asset sources are streamed in 1 KB chunks, and a failure there returns false. For file
	 * sources a missing source returns false and I/O errors are rethrown. The target is
	 * overwritten, and its folder must already exist.
	 */
	public static boolean copyFile(String from, String to) throws Exception {

		if (from.startsWith(ImageUtil.assetPrefix)) {
			AssetManager am = BMCInit.appContext
					.getAssets();
			InputStream is = null;
			String inAssetsPath = from.replace(ImageUtil.assetPrefix, "");

			try {
				is = am.open(inAssetsPath);
				OutputStream os = new FileOutputStream(to);
				byte[] buf = new byte[1024];
				int i = 0;
				while ((i = is.read(buf)) != -1) {
					os.write(buf, 0, i);
				}
				is.close();
				os.flush();
				os.close();
			} catch (Exception e) {
				AppLogger.error(TAG, e.getMessage());
				AppLogger.info(TAG, "Failed to copy rect_sky file from asset.");
				return false;
			}

			AppLogger.info(TAG, "Succeed to copy rect_sky file from asset.");
			return true;

		} else {

			if (!(new File(from).exists())) {
				AppLogger.info(TAG, "File not Found : " + from);
				return false;
			}

			File fromFile = new File(from);
			File toFile = new File(to);

			FileInputStream fi;
			try {
				fi = new FileInputStream(fromFile);

				FileOutputStream fo = new FileOutputStream(toFile);

				FileChannel inFileChannel = fi.getChannel();
				FileChannel outFileChannel = fo.getChannel();
				inFileChannel.transferTo(0, inFileChannel.size(),
						outFileChannel);

				outFileChannel.close();
				inFileChannel.close();
				fo.close();
				fi.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			return true;
		}

	}

	public static void createParentDirectories(String path) {
		// Cuts at the last '/', so "/sdcard/a/b.txt" makes "/sdcard/a" together with any missing
		// ancestors.
		int idx = path.lastIndexOf('/');
		String result = "";
		if (idx > 0) {
			result = path.substring(0, idx);
		}

		File destFile = new File(result);
		// Parent Directory 存在しなかったら
		if (!(destFile.exists())) {
			// Parent Directory 生成
			destFile.mkdirs();
		}
	}

}
