/*
 * Packs a file or folder tree into a ZIP archive and extracts an archive into a folder. zip opens
 * the output and passes the source to the recursive zipper, which writes each file as an entry
 * named by its path relative to the source. unzip walks the entries, skips names whose last
 * segment starts with a dot or that resolve outside the target folder, creates parent folders
 * through ensureDirectory and streams each file through copyStream.
 */
package com.galvetia.bizmob.core.util.file;

import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 *
 * ZIPファイル作成、圧縮解除ユーティリティ
 *
 */
public class ZipUtil {

	private static String TAG = "ZIPUtil";

	// source file、またはsource folderを Zipファイルに変換
	public static boolean zip(File source, File out) throws IOException {
		// A folder's own name is left out of entry names: source "/d/pkg" holding "a.txt" and
		// "img/b.png" yields entries "a.txt" and "img/b.png", while a single file yields one entry
		// named after it.
		FileOutputStream fos = new FileOutputStream(out);
		ZipOutputStream zos = new ZipOutputStream(fos);
		zipper(source.getAbsolutePath(), zos, "");
		zos.close();
		return true;
	}

	/**
	 * path is the entry-name prefix built up during recursion, ending in "/" per level; only files
	 * become entries, so empty subfolders leave no trace.
	 */
	private static void zipper(String dirPath, ZipOutputStream zos,
			String path) throws IOException {

		File dirObj = new File(dirPath);
		String[] files = dirObj.list(); // ターゲットフォルダのファイルリスト(または、フォルダ)
		byte[] buffer = new byte[1024];

		// When the source is a single file, any Throwable while writing closes the input and
		// returns without rethrowing.
		if (!dirObj.isDirectory()) {

			FileInputStream in = new FileInputStream(dirObj);
			try {
				zos.putNextEntry(new ZipEntry(path + dirObj.getName()));
				int len;
				while ((len = in.read(buffer)) != -1) {
					zos.write(buffer, 0, len);
				}

			} catch (Throwable e) {
				in.close();
				return;
			}
			in.close();

			return;
		}

		// 圧縮
		for (int i = 0; i < files.length; i++) {
			File element = new File(dirObj, files[i]);

			if (element.isDirectory()) {
				zipper(element.getPath(), zos, path + element.getName() + "/");
			} else {
				// 圧縮するファイル
				FileInputStream in = new FileInputStream(element);
				try {
					zos.putNextEntry(new ZipEntry(path + element.getName()));
					int len;
					while ((len = in.read(buffer)) != -1) {
						zos.write(buffer, 0, len);
					}

				} finally {
					in.close();
				}
			}
		}
	}


	// target Zipファイル、設定パスに解凍
	public static boolean unzip(File target, File location) throws Exception {

		// Throws when the archive is missing or the destination cannot be created, closes the
		// ZipFile on both the normal and the exception path, and returns true once every entry is
		// handled.
		ZipFile zip = null;
		try {
			if (!target.exists())
				throw new IOException(target.getAbsolutePath()
						+ " does not exist");

			// 解凍先フォルダがあるかチェックし,なければフォルダを作成。
			if (!ensureDirectory(location)) {
				throw new IOException("Could not create directory: " + location);
			}

			// ZIPファイルを開く
			zip = new ZipFile(target);

			// ZIPファイルに格納されたエントリを逐次読み込み処理する
			Enumeration<? extends ZipEntry> entries = zip.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				if (!isValidEntryName(entry.getName())) {
					AppLogger.error(TAG, "File Name Error : " + entry.getName() ); 
					continue;
				}
				// The canonical check below resolves ".." and links, so "../../x" lands outside
				// and is skipped; the trailing separator keeps a sibling such as "out2" from
				// matching "out".
				File destFile = new File(location, File.separator
						+ entry.getName());

				// 解凍先フォルダの外に出るエントリは処理しない
				if (!destFile.getCanonicalPath().startsWith(
						location.getCanonicalPath() + File.separator)) {
					AppLogger.error(TAG, "File Name Error : " + entry.getName());
					continue;
				}

				File destFileParent = destFile.getParentFile();

				// Parent Directory 存在しなかったら
				if (!ensureDirectory(destFileParent)) {

					throw new IOException("Could not create directory: "
							+ destFileParent);
				}

				// An existing file is deleted so the entry replaces it; the deletion is logged
				// only when AppLogger.level is below 3.
				if (!entry.isDirectory()) {

					// Zip解凍ファイル 名前とあるファイルがあるかチェック
					if(destFile.exists()){                                               
						destFile.delete(); 
						if(AppLogger.level < 3){
							AppLogger.info(TAG, "Delete File : " +  destFile.getAbsolutePath());
						}
					}
					
					InputStream is = zip.getInputStream(entry);

					if (is==null)
						AppLogger.info("","");
					
					copyStream(is, new BufferedOutputStream(
							new FileOutputStream(destFile), BUFFER));

					is.close();
				} else {
					// Entry（項目）がディレクトリの場合は、ディレクトリ生成する
					if (!ensureDirectory(destFile)) {
						throw new IOException("Could not create directory: "
								+ destFile);
					}
				}
			}
		} catch (Exception e) {
			if (zip != null) {
				zip.close();
			}
			throw e;
		}

		zip.close();
		return true;
	}

	/**
	 * Writes only numRead bytes per pass until read returns -1, then closes both streams,
	 * including the caller's BufferedOutputStream.
	 */
	private static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		
		if(is==null||os==null)
			AppLogger.info("","");
		
		byte buf[] = new byte[BUFFER];
		for (int numRead = is.read(buf); numRead >= 0; numRead = is.read(buf)) {
			os.write(buf, 0, numRead);
		}

		is.close();
		os.close();
	}

	/**
	 * True when the folder already existed or mkdirs, which also creates missing ancestors,
	 * succeeded.
	 */
	private static boolean ensureDirectory(File d) {
		boolean success = true;
		
		if(!d.exists()){
			success = d.mkdirs();
			AppLogger.debug(TAG, "Create Directory : " + success + "   " + d.getAbsolutePath());			
		}
		
		return success;
	}

	private static boolean isValidEntryName(String str) {
		// Checks only the segment after the last "/": "dir/.hidden" is rejected, "dir/a.txt" is
		// accepted, and a name with no "/" is always accepted.
		String substring = str;
		int lastIndexOfChar = str.lastIndexOf("/");

		// "/"文字が無い場合
		if (lastIndexOfChar == -1)
			return true;

		substring = str.substring(lastIndexOfChar + 1);
		boolean startsWithCharacter = substring.startsWith(".");

		// "."で始まる場合
		if (startsWithCharacter == true)
			return false;
		else
			return true;
	}

	/**
	 * Size in bytes of both the copyStream buffer and the BufferedOutputStream used when
	 * extracting.
	 */
	private static int BUFFER = 8192;

}
