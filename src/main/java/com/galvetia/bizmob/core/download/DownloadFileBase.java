/*
 * Picks the file a download is written to: a relative path is placed under downloadDir, and unless
 * overwrite is set the name is bumped until no file with it exists. Only names ending in "(n)"
 * plus a three-letter extension are counted up, so "a(2).jpeg" becomes "a(2)(1).jpeg".
 */
package com.galvetia.bizmob.core.download;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class DownloadFileBase extends AbstractDownloadService {	
	
	protected static File downloadDir = new File(downloadPath);	
	private Pattern duplicateNamePattern = Pattern.compile("\\((\\d{1,})\\)\\.[a-zA-Z]{3}$");
	private Pattern numberPattern = Pattern.compile("[0-9]{1,}");
	private final String description = toString();	

	/**
	 * 저장할 파일을 정한다. 상대 경로는 다운로드 폴더 아래에 두고, 덮어쓰지 않을 때는
	 * 같은 이름이 없을 때까지 "name(1).ext", "name(2).ext" ... 로 바꾼다.
	 */
	protected File targetFile(String targetPath, boolean overwrite) {
		File file = new File(targetPath);
		if (!file.isAbsolute()) {
			file = new File(downloadDir, targetPath);
		}
		// Loops until a free name is found, so with overwrite true an existing file is returned as
		// is.
		while (!overwrite && file.exists()) {
			String name = file.getName();
			Matcher duplicate = duplicateNamePattern.matcher(name);
			if (duplicate.find()) {
				Matcher number = numberPattern.matcher(duplicate.group());
				number.find();
				int next = Integer.parseInt(number.group()) + 1;
				// Example: "a(2).txt" matches "(2).txt", next is 3, and end(1)+1 skips the ")" to
				// keep ".txt", giving "a(3).txt".
				name = name.substring(0, duplicate.start()) + "(" + next + ")" + name.substring(duplicate.end(1) + 1);
			} else {
				int dot = name.lastIndexOf('.');
				name = (dot < 0) ? name + "(1)" : name.substring(0, dot) + "(1)" + name.substring(dot);
			}
			file = new File(file.getParentFile(), name);
		}
		return file;
	}
}
