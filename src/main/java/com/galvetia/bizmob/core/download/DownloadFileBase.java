package com.galvetia.bizmob.core.download;

import java.io.File;
import java.util.regex.Pattern;

abstract class DownloadFileBase extends AbstractDownloadService {	
	
	protected static File downloadDir = new File(downloadPath);	
	private Pattern duplicateNamePattern = Pattern.compile("\\((\\d{1,})\\)\\.[a-zA-Z]{3}$");
	private Pattern numberPattern = Pattern.compile("[0-9]{1,}");
	private final String description = toString();	
}
