/*
 * ContentProvider that opens files under a configurable root directory. openFile turns the URI
 * path into a filesystem path under rootPath and rebuilds the file from its parent and last
 * segment. It refuses any file whose canonical path falls outside the root. Every other provider
 * operation throws UnsupportedOperationException. rootPath and loadKey are static, so the setters
 * change behaviour for every instance in the process.
 */
package com.galvetia.bizmob.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 루트 경로 아래의 로컬 파일을 읽기 전용으로 제공하는 ContentProvider.
 */
public class BMCLocalFileProvider extends ContentProvider {
	
	public static String rootPath = "/data/data/com.galvetia.bizmob.core/";
	public static String loadKey = "provider.load.localfile.bizmob";
	
	public static void setLoadKey(String loadKey) {
		BMCLocalFileProvider.loadKey = loadKey;
	}
	
	public static void setRootPath(String rootPath) {
		BMCLocalFileProvider.rootPath = rootPath;
	}
	
	/**
	 * Uri.parse treats only strings with a scheme, such as "file:...", as absolute, and those are
	 * returned unchanged. Everything else, including a leading-slash path like "/a/b.txt", gets
	 * rootPath prepended.
	 */
	public static String resolvePath(String path) {
		Uri uri = Uri.parse(path);
		
		if (uri.isAbsolute() == false) {
			path = rootPath + path;
		} 
		
		return path;
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}
	
	/**
	 * The mode argument is ignored, so callers always get a read-only descriptor.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = resolvePath(uri.getPath());
		String lastSegment = uri.getLastPathSegment();
		
		File parent = new File(path).getParentFile();
		File file = new File(parent, lastSegment);
		
		try {
			// Comparing canonical forms resolves ".." and symbolic links on both sides. The
			// trailing separator stops a sibling such as "/data/app2/x" from passing as inside
			// "/data/app".
			String rootCanonicalPath = new File(rootPath).getCanonicalPath();
			String rootPrefix = rootCanonicalPath.endsWith(File.separator) ? rootCanonicalPath : rootCanonicalPath + File.separator;
			String fileCanonicalPath = file.getCanonicalPath();
			
			if (fileCanonicalPath.startsWith(rootPrefix) == false) {
				// IllegalArgumentException is not an IOException, so it escapes the catch below
				// and reaches the caller as is, not as FileNotFoundException.
				throw new IllegalArgumentException();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileNotFoundException(e.getMessage());
		}
		
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
	
	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
