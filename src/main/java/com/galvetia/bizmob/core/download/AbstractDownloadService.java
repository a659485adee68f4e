/*
 * Keeps one download path shared by every subclass through a static field, and empties a folder of
 * its plain files.
 */
package com.galvetia.bizmob.core.download;

import java.io.File;

/**
 * 다운로드 경로를 관리하는 다운로드 기본 클래스
 */
public abstract class AbstractDownloadService {

	protected static String downloadPath = "";

	public static String getDownloadPath() {
		return downloadPath;
	}

	public static void setDownloadPath(String path) {
		downloadPath = path;
	}

	/**
	 * 다운로드 폴더의 파일을 모두 삭제한다.
	 * @param dir 다운로드 폴더
	 */
	public static void clearDownloads(String dir) {
		File[] files = new File(dir).listFiles();
		// listFiles gives null for a missing, unreadable or non-directory path, so nothing is
		// deleted then; subfolders are left alone.
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile())
				file.delete();
		}
	}
}
