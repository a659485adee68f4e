package com.galvetia.bizmob.core.util.image;

import android.content.Context;

/**
 * Static helpers for looking up Android resource IDs by name at runtime.
 *
 * <p>The host package name is cached internally after the first lookup.</p>
 */
public class ResourceUtil {

	/** Cached host application package name; populated on first use. */
	private static String packageName = "";

	/**
	 * Resolves a resource identifier by resource type and name.
	 *
	 * @param context app context
	 * @param type    resource type (e.g. {@code "string"}, {@code "layout"}, {@code "drawable"})
	 * @param name    resource entry name
	 * @return resource ID, or {@code 0} if the resource is not found
	 */
	public static int getResourceId(Context context, String type, String name) {
		// An empty string means "not cached". The first context's package is reused for every
		// later lookup, whatever context is passed.
		if ( packageName.length() == 0 )
			packageName = context.getPackageName();
		// getIdentifier returns 0 when nothing matches. 0 is never a valid resource ID, so callers
		// must check for it before use.
		return context.getResources().getIdentifier( name, type, packageName );
	}

	/**
	 * Resolves a layout resource ID by name.
	 */
	public static int getLayoutId(Context context, String name) {
		if ( packageName.length() == 0 )
			packageName = context.getPackageName();
		// This is the same lookup as getResourceId with the type fixed; the other typed helpers
		// below follow the same pattern.
		return context.getResources().getIdentifier( name, "layout", packageName );
	}

	/**
	 * Resolves a drawable resource ID by name.
	 */
	public static int getDrawableId(Context context, String name) {
		if ( packageName.length() == 0 )
			packageName = context.getPackageName();
		return context.getResources().getIdentifier( name, "drawable", packageName );
	}

	/**
	 * Resolves a string resource ID by name.
	 */
	public static int getStringId(Context context, String name) {
		if ( packageName.length() == 0 )
			packageName = context.getPackageName();
		return context.getResources().getIdentifier( name, "string", packageName );
	}

	/**
	 * Resolves a view ({@code id}) resource ID by name.
	 */
	public static int getViewId(Context context, String name) {
		if ( packageName.length() == 0 )
			packageName = context.getPackageName();
		return context.getResources().getIdentifier( name, "id", packageName );
	}
}
