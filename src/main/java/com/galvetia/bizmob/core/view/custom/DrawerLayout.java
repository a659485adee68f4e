/*
 * Adds two per-side speed fields to the support drawer; setSpeed stores a value for "left" or
 * "right" and ignores any other side.
 */
package com.galvetia.bizmob.core.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's DrawerLayout plus the per-side open speed that openSlideView passes
 * ("speed" in ms, default 600). The support drawer settles at its own pace, so the speed is kept
 * here for the side it was given for.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

	public int leftSpeed = 600;
	public int rightSpeed = 600;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpeed(String side, int speed) {
		// side must not be null, since equals is called on it.
		if (side.equals("left")) {
			leftSpeed = speed;
		} else if (side.equals("right")) {
			rightSpeed = speed;
		}
	}
}
