/*
 * Shows one image file full screen in a pinch-zoomable ImageViewerTouch and reports back whether
 * the image loaded. onCreate inflates a layout looked up by name and hides the header. setupImage
 * then decodes the file named by the intent's "imgName" or "imgPath" extra into the main area and
 * applies the requested orientation, and addCloseButton may add a close control to the bottom
 * area. The loaded flag set by setupImage is what onBackPressed returns to the caller, whether the
 * viewer closes by the back key or by the close button. onDestroy releases the view and recycles
 * the bitmap that the activity and the view share.
 */
package com.galvetia.bizmob.core.view.image;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.util.image.ImageHelper;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewerActivity extends Activity {

	/**
	 * Object.toString() gives the class name plus a hash, so log lines from different instances
	 * can be told apart.
	 */
	private final String tag = toString();

	private ImageViewerTouch imageView = null;
	private Bitmap bitmap;
	/**
	 * True only once a bitmap was actually decoded; a missing or unreadable file leaves it false
	 * and the viewer opens empty.
	 */
	private boolean loaded = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Turn off the window's title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout and view ids are resolved by name at runtime, so the layout must define
		// header_view, main_view and bottom_view as LinearLayouts or onCreate fails.
		setContentView(ResourceUtil.getLayoutId(this, "activity_image_viewer"));

		LinearLayout headerView = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "header_view"));
		LinearLayout mainView = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "main_view"));
		LinearLayout bottomView = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "bottom_view"));

		headerView.setVisibility(View.GONE);
		setupImage(mainView);
		addCloseButton(bottomView);

	}

	/**
	 * imgName wins over imgPath when both extras are present; imgPath is used exactly as given,
	 * with no directory resolution. Any exception is printed and swallowed, so the activity still
	 * shows, with loaded left false.
	 */
	protected void setupImage(LinearLayout mainView) {
		try {
			Intent intent = getIntent();
			if (intent.hasExtra("imgName")) {
				String imgName = intent.getStringExtra("imgName");
				AppLogger.info(this.tag, "imgName::" + imgName);
				imageView = new ImageViewerTouch(this);
				// Relative names are resolved against the download directory
				if (!imgName.startsWith("/data/data/") && !imgName.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					String path = AbstractDownloadService.getDownloadPath();
					imgName = path + "/" + imgName;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				File file = new File(imgName);
				long filesize = file.length();
				// Files of 1048576 bytes (1 MiB) or more are decoded at half width and height, a
				// quarter of the pixels: a 3 MB 4000x3000 photo becomes a 2000x1500 bitmap. A
				// missing file has length 0, is decoded with sample size 1, and the decode gives
				// null.
				if (filesize < 1048576)
					options.inSampleSize = 1;
				else
					options.inSampleSize = 2;
				bitmap = BitmapFactory.decodeFile(imgName, options);
				imageView.setImageBitmap(bitmap);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				mainView.addView(imageView, layoutParams);
			} else if (intent.hasExtra("imgPath")) {
				String imgPath = intent.getStringExtra("imgPath");
				AppLogger.info(this.tag, "imgPath::" + imgPath);
				imageView = new ImageViewerTouch(this);
				File file = new File(imgPath);

				BitmapFactory.Options options = new BitmapFactory.Options();

				long filesize = file.length();
				if (filesize < 1048576) {
					options.inSampleSize = 1;
				} else {
					options.inSampleSize = 2;
				}
				bitmap = BitmapFactory.decodeFile(imgPath, options);
				imageView.setImageBitmap(bitmap);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				mainView.addView(imageView, layoutParams);
			}
			// Only the prefix is checked, so "land" and "landscape" both lock landscape; any other
			// value, or no extra at all, lets the system choose the orientation.
			if (intent.hasExtra("orientation")) {
				String orientation = intent.getStringExtra("orientation");
				if (intent.hasExtra("orientation")) {
					if (orientation.startsWith("land")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (orientation.startsWith("portrait")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			if (bitmap != null) {
				loaded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds nothing unless the intent carries useCloseButton=true. A right-aligned row 70 pixels
	 * tall holds an image button drawn from the asset or, if reading the asset throws IOException,
	 * a grey "X" text button; both close the viewer through onBackPressed.
	 */
	protected void addCloseButton(LinearLayout bottomView) {
		Intent intent = getIntent();
		boolean useCloseButton = intent.getBooleanExtra("useCloseButton", false);
		if (useCloseButton) {
			LinearLayout buttonLayout = new LinearLayout(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 70);
			buttonLayout.setGravity(Gravity.RIGHT);

			Drawable d = null;
			try {
				d = ImageHelper.loadAssetDrawable("native/imageview_close.png", this);
				BitmapDrawable bd = (BitmapDrawable) d;
				// Makes the drawable report its intrinsic size as if drawn for a 480 dpi screen;
				// the button's layout params below set its on-screen size.
				bd.setTargetDensity(DisplayMetrics.DENSITY_XXHIGH);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (d == null) {
				Button button = new Button(this);
				button.setText("X");
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonParams.setMargins(0, 10, 10, 0);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				// Alpha 200 of 255 gives a slightly see-through grey.
				button.setBackgroundColor(Color.argb(200, 150, 150, 150));
				buttonLayout.addView(button, buttonParams);
			} else {
				ImageButton button = new ImageButton(this);
				// 15 dp converted to pixels for this screen, for example 45 px at density 3.0.
				int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
				buttonParams.setMargins(0, 10, 10, 0);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				button.setPadding(0, 10, 10, 0);
				button.setAlpha(200);
				buttonLayout.addView(button, buttonParams);
				button.setBackgroundDrawable(d);
			}
			bottomView.addView(buttonLayout, param);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			Intent intent = new Intent();
			JSONObject message = new JSONObject();
			message.put("result", loaded);
			intent.putExtra("message", message.toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// The view is released first, which recycles the bitmap of its drawable; the bitmap field
		// is then recycled here as well.
		if (imageView != null) {
			imageView.release();
			imageView = null;
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Setting the same bitmap again clears the view's fitted flag, so the image is refit to
		// the new view size. imageView is non-null whenever bitmap is, because the view is created
		// before decoding.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		super.onConfigurationChanged(newConfig);
	}

}
