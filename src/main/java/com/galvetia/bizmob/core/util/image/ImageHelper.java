package com.galvetia.bizmob.core.util.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.galvetia.bizmob.core.manager.BMCManager;

import java.io.IOException;

/**
 * Facade for image loading that delegates to {@link ImageUtil}.
 *
 * <p>{@link #applyStoredSetting(int)} applies the resource-type configuration kept in the
 * data store of {@link BMCManager} and stores the chosen type. {@link #loadDrawable(String, Context)}
 * and {@link #resolveUrl(String)} read the stored type at call time.</p>
 *
 * <p>Resource types: 1 = internal storage, 2 = APK asset, 3 = remote repository,
 * 4 = external (SD) storage, 5 = base-path prefix.</p>
 */
public class ImageHelper {

	/**
	 * Configures {@link ImageUtil} from the stored values for the given resource type.
	 * Ensures trailing slashes on the repository URL and business directory before storing
	 * them globally, then persists the type.
	 *
	 * @param type resource type integer
	 */
	public static void applyStoredSetting(int type) {
		BMCManager manager = BMCManager.getInstance();
		String tmp;

		// Only the field for this type is updated; fields used by other types keep their previous
		// values.
		if (type == 3) {
			tmp = manager.getDataStore().getRepositoryUrl();
			if(!tmp.endsWith("/")){
				tmp += "/";
			}
			ImageUtil.setRepositoryUrl(tmp);
		} else if(type == 4) {
			tmp = manager.getDataStore().getBizDir();
			if(!tmp.endsWith("/")){
				tmp += "/";
			}
			ImageUtil.setBizDir(tmp);
		} else if(type == 5) {
			// No slash is added because ImageUtil inserts File.separator between basePath and the
			// path.
			ImageUtil.setBasePath(manager.getDataStore().getBasePath());
		}

		// The type is stored after ImageUtil is configured, so later readers parse a type whose
		// fields are already set. Types 1 and 2 only store the type.
		manager.getDataStore().setResourceType(String.valueOf(type));
	}

	/**
	 * Loads a {@link Drawable} for the given URL using the currently stored resource type.
	 *
	 * @param url     resource path or full URL
	 * @param context Android context (required for type-2 asset loading)
	 * @return loaded {@code Drawable}
	 * @throws IOException if the resource cannot be read
	 */
	public static Drawable loadDrawable(String url, Context context) throws IOException {
		String type = BMCManager.getInstance().getDataStore().getResourceType();
		// Parsing happens before ImageUtil checks for absolute URLs, so a missing or non-numeric
		// stored type throws NumberFormatException even for http URLs.
		return ImageUtil.loadDrawable(Integer.parseInt(type), url, context);
	}

	/**
	 * Loads a {@link Drawable} from the APK assets directory, bypassing the stored resource
	 * type setting.
	 *
	 * @param url     asset-relative path
	 * @param context Android context providing {@link android.content.res.AssetManager}
	 * @return {@code BitmapDrawable} with target density applied
	 * @throws IOException if the asset cannot be opened
	 */
	public static Drawable loadAssetDrawable(String url, Context context) throws IOException {

		return ImageUtil.loadAssetDrawable(url, context);
	}

	/**
	 * Resolves a URL for the given resource path using the currently stored resource type.
	 *
	 * <p>Absolute URLs are returned unchanged. Relative paths are resolved to an absolute
	 * URL or file URI (see {@link ImageUtil#resolveUrl(int, String)} for the scheme per type).</p>
	 *
	 * @param url path or URL to resolve
	 * @return absolute URL string
	 */
	public static String resolveUrl(String url) {
		// Absolute URLs return before the stored type is read, so they resolve even when no valid
		// type is stored.
		if(url.startsWith("http://") || url.startsWith("https://")){
			return url;
		}
		String type = BMCManager.getInstance().getDataStore().getResourceType();
		return ImageUtil.resolveUrl(Integer.parseInt(type), url);
	}
}
