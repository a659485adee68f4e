package com.galvetia.bizmob.core.util.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Resolves resource URLs from the configured source type and performs low-level
 * {@link Drawable} loading from assets, local files, or remote URLs.
 *
 * <p>The class holds global state configured through {@link ImageHelper}. All fields are
 * public; {@code setRepositoryUrl}, {@code setBizDir}, and {@code setBasePath} are the
 * configuration entry points.
 */
public class ImageUtil {

	/** {@code file:///android_asset/} prefix for asset-hosted paths. */
	public static String assetPrefix = "file:///android_asset/";

	/** Absolute path to the application's private data directory. */
	public static String dataDir = "/data/data/com.galvetia.bizmob/";

	/** Base URL of the remote resource server; set via {@link #setRepositoryUrl(String)}. */
	public static String repositoryUrl = "http://127.0.0.1:8080/Repository/";

	/** Path component appended under the SD card root for business-directory resources; set via {@link #setBizDir(String)}. */
	public static String bizDir = "bizMOB/";

	/** Base path for local-file resources (resource type 5); set via {@link #setBasePath(String)}. */
	public static String basePath = "";

	/** Display density passed to {@link BitmapDrawable#setTargetDensity} after each load. */
	public static int targetDensity = DisplayMetrics.DENSITY_HIGH;

	/** Sub-directory name inside the data dir, assets, and repository for contents. */
	public static String contentsDir = "contents";

	/** Absolute path to the external storage root used for resource type 4. */
	public static String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	/**
	 * Resolves the absolute URL or file URI for a resource based on its source type.
	 *
	 * <p>URLs that are already absolute ({@code http://} or {@code https://}) are returned
	 * unchanged regardless of {@code type}. Relative paths are resolved according to the
	 * source type integer:</p>
	 * <ul>
	 *   <li>1 — internal storage: {@code file://<dataDir>contents/<path>}</li>
	 *   <li>2 — assets: {@code file:///android_asset/contents/<path>}</li>
	 *   <li>3 — remote repository: {@code <repositoryUrl>contents/<path>}</li>
	 *   <li>4 — external storage: {@code file://<sdcardRoot><bizDir>contents/<path>}</li>
	 *   <li>5 — local file: {@code <basePath>/<path>}</li>
	 *   <li>other — {@code file:///<dataDir>contents/<path>}</li>
	 * </ul>
	 *
	 * @param type resource source type
	 * @param url  resource path or full URL to resolve
	 * @return resolved absolute URL or file URI string
	 */
	public static String resolveUrl(int type, String url) {

		if(url.startsWith("http://") || url.startsWith("https://")){
			return url;
		}

		switch(type) {
		case 2: // APK Asset
			AppLogger.info("ImageUtil", "file:///android_asset/" + contentsDir + "/" + url);
			return "file:///android_asset/" + contentsDir + "/" + url;
		case 1: // 내부 저장소
			AppLogger.info("ImageUtil", "file:///" + dataDir + contentsDir + "/" + url);
			return "file://" + dataDir + contentsDir + "/" + url;
		case 3: // 원격 리포지토리 (repositoryUrl 설정 필요)
			AppLogger.info("ImageUtil", repositoryUrl + contentsDir + "/" + url);
			// The result is correct only if repositoryUrl ends with "/". applyStoredSetting adds
			// one for type 3; this setter does not.
			return repositoryUrl + contentsDir + "/" + url;
		case 4: // 외부 저장소 (sdcard)
			AppLogger.info("ImageUtil", sdcardRoot + bizDir + contentsDir + "/" + url);
			return "file://" + sdcardRoot + bizDir + contentsDir + "/" + url;
		case 5: // local file
			AppLogger.info("ImageUtil", url);
			// There is no scheme, and File.separator is inserted here, so an empty basePath gives
			// "/img.png".
			return basePath + File.separator + url;
		}

		AppLogger.info("ImageUtil", "file:///" + dataDir + contentsDir + "/" + url);
		return "file:///" + dataDir + contentsDir + "/" + url;
	}

	/**
	 * Sets the base URL of the remote resource server used for resource type 3.
	 *
	 * @param url base URL (should end with {@code /})
	 */
	public static void setRepositoryUrl(String url) {
		// The value is stored as given; the trailing slash is added by
		// ImageHelper.applyStoredSetting before this is called.
		repositoryUrl = url;
	}

	/**
	 * Sets the business-directory path appended under the SD card root for resource type 4.
	 *
	 * @param dir directory name relative to the SD card root (e.g. {@code "bizMOB/"})
	 */
	public static void setBizDir(String dir) {
		bizDir = dir;
	}

	/**
	 * Sets the base path prepended to relative paths for local-file resource type 5.
	 *
	 * @param path path acting as the local resource root
	 */
	public static void setBasePath(String path) {
		basePath = path;
	}

	/**
	 * Loads a {@link Drawable} from the appropriate source based on {@code type}.
	 *
	 * <p>Absolute URLs (those starting with {@code http://} or {@code https://}) are
	 * dispatched to {@link #loadUrlDrawable} regardless of {@code type}. Relative paths
	 * are loaded according to the source type:</p>
	 * <ul>
	 *   <li>1 — internal storage: {@link #loadFileDrawable}</li>
	 *   <li>2 — assets: {@link #loadAssetDrawable}</li>
	 *   <li>3 — remote repository: {@link #loadUrlDrawable}</li>
	 *   <li>4 — external storage: {@link #loadFileDrawable}</li>
	 *   <li>5 — base-path relative: {@link #loadUrlDrawable}</li>
	 *   <li>other — internal storage: {@link #loadFileDrawable}</li>
	 * </ul>
	 *
	 * @param type    resource source type
	 * @param url     resource path or full URL
	 * @param context Android context used for asset access (only needed for type 2)
	 * @return loaded {@code Drawable}
	 * @throws IOException if the resource cannot be read from the resolved source
	 */
	public static Drawable loadDrawable(int type, String url, Context context) throws IOException {

		// Absolute URLs skip the type switch, so an http URL is fetched over the network even when
		// type is 2.
		if(url.startsWith("http://") || url.startsWith("https://")){
			return loadUrlDrawable(url);
		}

		Drawable res = null;

		switch(type) {
		case 2: // APK Asset
			// Asset paths are relative to the assets root with no leading slash, so assetPrefix is
			// not used here.
			res = loadAssetDrawable(contentsDir + "/" + url, context);
			break;
		case 1: // 내부 저장소
			res = loadFileDrawable(dataDir + contentsDir + "/" + url);
			break;
		case 3: // 원격 리포지토리
			res = loadUrlDrawable(repositoryUrl + contentsDir + "/" + url);
			break;
		case 4: // 외부 저장소 (sdcard)
			res = loadFileDrawable(sdcardRoot + bizDir + contentsDir + "/" + url);
			break;
		case 5: // local file
			res = loadUrlDrawable(basePath + File.separator + url);
			break;
		default:
			res = loadFileDrawable(dataDir + contentsDir + "/" + url);
			break;
		}

		// This can be null when loadUrlDrawable swallowed a non-I/O exception, so callers must
		// handle a null Drawable.
		return res;
	}

	/**
	 * Opens an asset file by path and wraps it in a {@link BitmapDrawable}.
	 *
	 * @param url     asset-relative path (e.g. {@code "contents/img.png"})
	 * @param context Android context providing {@link AssetManager}
	 * @return {@code BitmapDrawable} with {@code targetDensity} set
	 * @throws IOException if the asset cannot be opened
	 */
	public static Drawable loadAssetDrawable(String url, Context context) throws IOException {
		AssetManager assetMgr = context.getAssets();
		InputStream isAsset = assetMgr.open(url);

		// Passing Resources sets the initial density from the display; the next line overrides it
		// with targetDensity.
		BitmapDrawable result = new BitmapDrawable(context.getResources(), isAsset);
		isAsset.close();
		result.setTargetDensity(targetDensity);

		return result;
	}

	/**
	 * Opens a local file by absolute path and wraps it in a {@link BitmapDrawable}.
	 *
	 * @param url absolute filesystem path to the image file
	 * @return {@code BitmapDrawable} with {@code targetDensity} set
	 * @throws FileNotFoundException if the file does not exist or cannot be opened
	 * @throws IOException if the file cannot be closed
	 */
	public static Drawable loadFileDrawable(String url) throws IOException {

		FileInputStream isFile = new FileInputStream(new File(url));

		BitmapDrawable result = new BitmapDrawable(isFile);
		isFile.close();
		result.setTargetDensity(targetDensity);

		return result;
	}

	/**
	 * Downloads an image from a remote URL and returns it as a {@link BitmapDrawable}.
	 *
	 * @param url absolute HTTP/HTTPS or file URL
	 * @return {@code BitmapDrawable} with {@code targetDensity} set, or {@code null} on a
	 *         non-I/O failure
	 * @throws MalformedURLException if {@code url} is not a valid URL
	 * @throws IOException           if the connection or read fails
	 */
	public static Drawable loadUrlDrawable(String url) throws MalformedURLException, IOException {
		Drawable d = null;
		AppLogger.info("resource URL", "resource URL : " + url);

		InputStream stream = null;
		try {
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			// For HTTP error statuses, getInputStream throws an IOException, so callers see the
			// failure instead of a broken image.
			conn.connect();
			stream = conn.getInputStream();
			d = new BitmapDrawable(stream);
			((BitmapDrawable) d).setTargetDensity(targetDensity);
		} catch (IOException e) {
			// I/O failures are rethrown. Only other exceptions are swallowed and yield null.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on both success and failure. The BitmapDrawable constructor has
			// already decoded the bitmap, so it no longer needs the stream.
			if (stream != null)
				stream.close();
		}
		return d;
	}

}
