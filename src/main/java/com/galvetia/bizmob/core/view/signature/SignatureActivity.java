/*
 * Shows a signature pad, lets the user draw a signature and sends the result back to the calling
 * activity. onCreate reads the extras, sizes the pad from the display through fitPadSize and
 * builds the layout in code. It also sets a default cancelled result before any user action. On
 * save, the drawn view is captured and scaled to the requested size, then encoded as a 1-bit BMP
 * by encodeBitmap. The bytes are optionally written to target_path and returned Base64-encoded in
 * a JSON "message" extra. fitPadSize must run before SignaturePad is constructed, and strokePaint
 * is shared by the activity and the pad.
 */
package com.galvetia.bizmob.core.view.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.util.image.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서명 사인하는 액티비티를 표시하는 클래스입니다. 
 *
 */
public class SignatureActivity extends Activity {
	/**
	 * Echoed back unchanged under "callback" in every result intent, whether cancelled or saved.
	 */
	private String callback = "";
	/**
	 * Empty means nothing is written to disk; the save handler still returns "file_path" with this
	 * value.
	 */
	private String targetPath = "";
	/**
	 * Compared with equals() in fitPadSize, so a value such as "landscape" rotates to landscape in
	 * onCreate but takes the display-based sizing branch there.
	 */
	private String orientation = "land";
	/**
	 * Size of the output image in pixels; the captured pad is scaled to this size and it also sets
	 * the pad's aspect ratio.
	 */
	private int requestedWidth=128;
	private int requestedHeight=64;
	/**
	 * On-screen pad size in pixels, overwritten by fitPadSize before the pad view and its backing
	 * bitmap are created.
	 */
	private int padWidth=128;
	private int padHeight=64;

	/**
	 * Used both for the live stroke in onDraw and for committed strokes in endStroke; assigned
	 * after the pad is built but before setContentView, so it exists before any draw or touch.
	 */
	private Paint strokePaint;
	private SignaturePad signPad = null;
	
	/**
	 * Dialog 실행 시, Title 바 제거 처리
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Title 바 제거
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//백그라운드 제거
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        //전달된 Parameter 파싱 처리
        // 1. orientation
        // 2. 전달받은 callback
        // 3. target_path (파일로 저장 요청시)
        Intent intent = getIntent();
        //전달받은 callback
        if(intent.hasExtra("callback"))
        	callback = intent.getStringExtra("callback");
        //target_path (파일로 저장 요청시)
        if(intent.hasExtra("target_path"))
        	targetPath = intent.getStringExtra("target_path");
        //사인 이미지의 가로 사이즈
        if(intent.hasExtra("width"))
        	requestedWidth = intent.getIntExtra("width", 128);
        //사인 이미지의 세로 사이즈
        if(intent.hasExtra("height"))
        	requestedHeight = intent.getIntExtra("height", 64);
        if(intent.hasExtra("height"))
        	requestedHeight = intent.getIntExtra("height", 64);

        // orientation 정보가 있으면 파싱 처리
        if(intent.hasExtra("orientation")) {
        	// Only the prefix is tested here, so "land…" and "portrait…" values both lock the
        	// rotation; anything else lets the system decide.
        	this.orientation = intent.getStringExtra("orientation");
			if (orientation.startsWith("land")) {
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	} else if (orientation.startsWith("portrait")) {
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	} else {
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        	}
        } else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // Must precede the SignaturePad constructor, which allocates its bitmap from padWidth and
        // padHeight.
        fitPadSize(this);
        
        //Dialog 종료 처리 (기본)
		intent.putExtra("action", "GOTO_SIGNATURE");
		intent.putExtra("callback", this.callback);
		JSONObject retObj = new JSONObject();
        try {
			retObj.put("result", false);
			retObj.put("sign_data", "");
			retObj.put("file_path", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("message", retObj.toString());
		// Setting a cancelled result with result=false up front means a back press or the cancel
		// button still returns a well-formed message; a successful save replaces it.
		setResult(RESULT_CANCELED, intent);

		//전체 레이아웃 설정
 		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(params);
		Resources res	= getResources();
		
		// Uses the first named drawable when it exists (a non-zero id) and otherwise falls back to
		// "signpad_background".
		container.setBackgroundDrawable(ResourceUtil.getDrawableId(this, "lotte_signpad_bg") != 0 ?
				res.getDrawable(ResourceUtil.getDrawableId(this, "lotte_signpad_bg")) :
				res.getDrawable(ResourceUtil.getDrawableId(this, "signpad_background"))
		);

		//메인 이미지에 설정할 버튼 영역 설정
		int buttonMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics() );
		int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics() );
		LinearLayout btnContainer = new LinearLayout(this);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				buttonHeight
		);
		// The 15dip value is applied as the right margin, keeping the buttons off the right edge;
		// these params are also reused when btnContainer is added to container.
		params.setMargins(0, 0, buttonMarginLeft, 0);
		btnContainer.setOrientation(LinearLayout.HORIZONTAL);
		btnContainer.setLayoutParams(params);
		btnContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		//저장(o), 취소(x) 버튼 이미지 선언
		ImageButton cancelBtn = new ImageButton(this);
		ImageButton saveBtn = new ImageButton(this);
		Drawable btnCancel = res.getDrawable(ResourceUtil.getDrawableId(this, "signpad_btn_cancel"));
		Drawable btnSave = res.getDrawable(ResourceUtil.getDrawableId(this, "signpad_btn_ok"));
		// setBackground needs API 16, so older devices use the deprecated setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			cancelBtn.setBackgroundDrawable(btnCancel);
			saveBtn.setBackgroundDrawable(btnSave);
		} else {
			cancelBtn.setBackground(btnCancel);
			saveBtn.setBackground(btnSave);
		}
		// The click listener looks these ids up again by name and compares them, so the names here
		// and there must match.
		cancelBtn.setId(ResourceUtil.getViewId(this, "signpad_btn_cancel"));
		saveBtn.setId(ResourceUtil.getViewId(this, "signpad_btn_save"));

		cancelBtn.setOnClickListener(clickListener);
		saveBtn.setOnClickListener(clickListener);
		
		// Two 30x30 pixel empty layouts act as spacers before and between the buttons; the size is
		// in raw pixels, not dip.
		LinearLayout.LayoutParams emptyParam = new LinearLayout.LayoutParams( 30,  30);
		LinearLayout cancelMargin = new LinearLayout(this);
		cancelMargin.setLayoutParams(emptyParam);
		LinearLayout eraseMargin = new LinearLayout(this);
		eraseMargin.setLayoutParams(emptyParam);
		
		btnContainer.addView(cancelMargin);
		btnContainer.addView(cancelBtn);
		btnContainer.addView(eraseMargin);
		btnContainer.addView(saveBtn);
		
		// 위에서 설정하였던 버튼 영역과 버튼 이미지 설정 영역을 설정한 전체 레이아웃 영역
		container.addView(btnContainer, params);		

		//sub layout
		int subMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics() );
		
		LinearLayout subContainer = new LinearLayout(this);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		params.setMargins(subMarginLeft, 0, subMarginLeft, subMarginLeft);
		subContainer.setOrientation(LinearLayout.VERTICAL);
		container.addView(subContainer, params);
		
		// The pad's layout size equals its backing bitmap size, so touch coordinates map
		// one-to-one onto bitmap pixels.
		params = new LinearLayout.LayoutParams(
				this.padWidth,
				this.padHeight
		);
        signPad = new SignaturePad(this);
        subContainer.addView(signPad,  params);
		
        //Paint 설정
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Width is in pad pixels; because the capture is later scaled to requestedWidth x
        // requestedHeight, the saved line thickness changes with that ratio.
        strokePaint.setStrokeWidth(12);
		
		setContentView(container);
	}

	
	/**
	 * 이미지의 크기를 계산한다.	
	 * @param context
	 */
	private void fitPadSize(Context context) {
		// Chooses a pad size that keeps the requested aspect ratio, based on the display's short
		// and long sides, and stores it in padWidth/padHeight.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
	    int displayWidth = display.getWidth();
	    int displayHeight = display.getHeight();
	    int fitWidth;
	    int fitHeight;
	    
	    // Short and long sides are used instead of width and height because the requested rotation
	    // may not have taken effect yet when this runs.
	    int shortSize = displayWidth < displayHeight ? displayWidth : displayHeight;
	    int longSize = displayWidth > displayHeight ? displayWidth : displayHeight;
	    // Example: long side 1280 at a density other than 160, requested 128x64, gives
	    // fitWidth=960 and fitHeight=64*960/128=480; at 160 dpi only half the long side is used. A
	    // requestedWidth of 0 makes this division throw ArithmeticException.
	    if(orientation.equals("land")) {	//가로
	    	if(AppConfig.densityDpi == 160) {
	    		fitWidth = (longSize*50)/100;
	    		fitHeight = (requestedHeight*fitWidth)/requestedWidth;
    		}
	    	else {
	    		fitWidth = (longSize*75)/100;
	    		fitHeight = (requestedHeight*fitWidth)/requestedWidth;
    		}
	    } else if(orientation.equals("portrait")) {	//세로
	    	// Example: short side 720, requested 128x64, gives fitWidth=660 and fitHeight=330; the
	    	// longer requested side gets shortSize-60, leaving a 60-pixel allowance.
	    	if(requestedWidth > requestedHeight) {
	    		fitWidth = shortSize-60;
	    		fitHeight = (requestedHeight*fitWidth)/requestedWidth;
    		}
	    	else {
	    		fitHeight = shortSize-60;
	    		fitWidth = (requestedWidth*fitHeight)/requestedHeight;
    		}
	    } else {	// Display와 동일
	    	// Same sizing as portrait: only an exact "land" uses the long side.
	    	if(requestedWidth > requestedHeight) {
	    		fitWidth = shortSize-60;
	    		fitHeight = (requestedHeight*fitWidth)/requestedWidth;
    		}
	    	else {
	    		fitHeight = shortSize-60;
	    		fitWidth = (requestedWidth*fitHeight)/requestedHeight;
    		}
	    }
	    // Integer division truncates, so the pad can be a pixel off the exact ratio.
	    this.padWidth=fitWidth;
	    this.padHeight=fitHeight;
	}

	/**
	 * 서명 버튼에 대한 클릭 이벤트 리스너
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int clickID = v.getId();
			// Matches by resource id looked up by name, so every branch depends on ResourceUtil
			// returning the same ids used in onCreate.
			if(clickID == ResourceUtil.getViewId(SignatureActivity.this, "signpad_btn_save")) {
		    	//캡쳐한 이미지를 비트맵으로 convert 처리 후 base64의 파일 데이터로 전달 처리
		    	signPad.setDrawingCacheEnabled(true);
		        // The cache holds what onDraw paints: a white background, committed strokes and
		        // any live path, so empty areas come out white.
		        signPad.buildDrawingCache();
		    	// Filtering blends stroke edges into grey; encodeBmp1 later turns every pixel that
		    	// is not exactly white into black.
		    	Bitmap bm = Bitmap.createScaledBitmap(
		    			signPad.getDrawingCache(), 
		    			requestedWidth, 
		    			requestedHeight, 
		    			true);
		    	byte[] data;
		    	try {
					// bitCount 1 selects the monochrome encoder, so the returned image is a 1-bit
					// BMP.
					data = encodeBitmap(bm, 1);
			    	String fileName = "";
			    	if(targetPath.length() > 0)	// 파일이름 뽑아내기
			    	{
			    		// Example: "/a/b/sign.bmp" gives target 4, directory "/a/b" and file name
			    		// "sign.bmp". With no slash or only a leading one, target is at most 0 and
			    		// no file is written.
			    		int target = targetPath.lastIndexOf('/');
				    	if(target > 0)
				    		fileName = targetPath.substring(target+1);
				    	if(target > 0) { // 디렉토리 검증 및 생성
					    	String path = targetPath.substring(0, target);
					    	File dir = new File(path);
					    	if(dir.exists() == false)
					    		dir.mkdirs();
				    	}

				    	// The file holds the same BMP bytes that are Base64-encoded for the
				    	// result.
				    	if(fileName.length() > 0) { // 화일로 생성
				    		File file = new File(targetPath);
			    			FileOutputStream fos = new FileOutputStream(file);
			    			fos.write(data);
			    			fos.close();
				    	}
			    	}
			    	
			    	String base64String = new String(Base64.encodeBase64(data));
					
					Intent intent = new Intent();

					intent.putExtra("action", "GOTO_SIGNATURE");
					intent.putExtra("callback", callback);
					
					JSONObject retObj = new JSONObject();
			        retObj.put("result", true);
			        retObj.put("sign_data", base64String);
			        retObj.put("file_path", targetPath);
					intent.putExtra("message", retObj.toString());
					
					// Replaces the cancelled result set in onCreate before finishing.
					setResult(RESULT_OK, intent);

					finish();
					//메모리 정리
					System.gc();
		    	} catch (Exception e) {
					// Any failure (file I/O, JSON) is only printed: the activity stays open and
					// the earlier cancelled result still applies.
					e.printStackTrace();
				}
			} else if(clickID == ResourceUtil.getViewId(SignatureActivity.this, "signpad_btn_cancel")) {
				// Cancel keeps the default result=false message set in onCreate.
				finish();
				System.gc();
			} else if(clickID == ResourceUtil.getViewId(SignatureActivity.this, "signpad_btn_erase")){
			
    			runOnUiThread(new Runnable() {
					@Override
					public void run() {
		    			// CLEAR empties the committed bitmap to transparent, and onDraw's white
		    			// fill shows through afterwards.
		    			signPad.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		    			signPad.invalidate();
					}
				});
			}
		}
	};
	
	
	/**
	 * 서명 이미지 화면을 표시하는 View
	 *
	 */
	public class SignaturePad extends View {
		
        /**
         * Holds committed strokes; its size is fixed at construction from padWidth/padHeight.
         */
        private Bitmap bitmap;
        private Canvas canvas;
        /**
         * The stroke in progress, drawn live on top of the bitmap until endStroke commits it.
         */
        private Path path;
        private Paint paint;
        
		public SignaturePad(Context context) {
			super(context);
			
            bitmap = Bitmap.createBitmap(padWidth, padHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            path = new Path();
            paint = new Paint(Paint.DITHER_FLAG);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// White is painted first so transparent areas of the bitmap appear white on screen and
			// in the drawing cache.
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			canvas.drawPath(path, strokePaint);
		}
		
		private float lx;
		private float ly;
		
		private void startStroke(float x, float y) {
	    	// Each touch-down discards any leftover path, so only one stroke is live at a time.
	    	path.reset();
	    	path.moveTo(x, y);
	    	lx = x;
	    	ly = y;
		}
		private void extendStroke(float x, float y) {
			float dx = Math.abs(x - lx);
        	float dy = Math.abs(y - ly);
        	// Moves under 4 pixels on both axes are ignored and lx/ly stay put. Example: last
        	// point (10,10), touch at (12,13) gives dx=2 and dy=3, so it is skipped.
        	if(dx >= 4 || dy >= 4) {
        		// Curving from the last point to the midpoint smooths the line; the remaining half
        		// segment is closed by endStroke's lineTo.
        		path.quadTo(lx, ly, (x+lx)/2.0f, (y+ly)/2.0f);
        		lx = x;
        		ly = y;
        	}
		}
		private void endStroke() {
			path.lineTo(lx, ly);
			// Drawn into the backing bitmap so the stroke persists after the path is reset.
			canvas.drawPath(path, strokePaint);
			path.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				extendStroke(x, y);
				invalidate();
				break;
				
			case MotionEvent.ACTION_UP:
				endStroke();
				invalidate();
				break;
			}
			// Returning true for every event keeps the move and up events coming after the down
			// event.
			return true;
		}
	}

	/**
	 * Reads the pixels in ARGB, row-major, with stride equal to width. bitCount 1 gives
	 * monochrome, 24 gives BGR, and any other value gives 32-bit output.
	 */
	public static byte[] encodeBitmap(Bitmap bitmap, int bitCount) throws IOException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int totalPixel = width * height;
		int[] pixels = new int[totalPixel];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		
    	byte[] data;
    	if(bitCount == 1) {
    		data = encodeBmp1(pixels, width, height);
    	}
    	else if(bitCount == 24) {
    		data = encodeBmp24(pixels, width, height);
    	} else {
    		data = encodeBmp32(pixels, width, height);
    	}
		
		return data;
	}
	public static byte[] encodeBmp24(final int[] pixelColor, final int width, final int height) throws IOException
	{
		// Pads each row with (4 - width % 4) % 4 zero bytes; the same count is used when writing
		// rows, so the length check below matches fileSize.
		int remains = width % 4;
		int stuffBytes = (4 - remains) % 4;
		int imgSize = (width * 3 + stuffBytes) * height;
		int fileSize = imgSize + 54;
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(fileSize);
		DataOutputStream bmp = new DataOutputStream(buffer);
		
		bmp.writeByte((byte)'B');
		bmp.writeByte((byte)'M');
		
		// DataOutputStream writes big-endian, so multi-byte header fields are byte-swapped to get
		// the little-endian order BMP uses.
		bmp.writeInt(swapInt32(fileSize)); // filesize
		bmp.writeInt(0); // reserved
		bmp.writeInt(swapInt32(54)); // file header + info header
		bmp.writeInt(swapInt32(40)); // info header size
		bmp.writeInt(swapInt32(width));
		bmp.writeInt(swapInt32(height));
		bmp.writeShort(swapInt16((short)1)); // bitplane
		bmp.writeShort(swapInt16((short)24)); // bit count
		// Zero fields are the same in either byte order, so they are written without swapping.
		bmp.writeInt(0); // compress
		bmp.writeInt(0); // imgsize
		bmp.writeInt(0); // ppm
		bmp.writeInt(0); // ppm
		bmp.writeInt(0); // colors
		bmp.writeInt(0); // imp colors
		
		// Rows are written from the last image row to the first, giving BMP's bottom-up order.
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				int pix = pixelColor[y * width + x];
				bmp.writeByte((pix & 0x000000ff)); // Blue
				bmp.writeByte((pix & 0x0000ff00) >>> 8); // Green
				bmp.writeByte((pix & 0x00ff0000) >>> 16); // Red
			}
			for (int x = 0; x < stuffBytes; x++) {
				bmp.writeByte(0);
			}
		}
		
		byte[] data = buffer.toByteArray();
		buffer.close();
		
		// Checks that the header size math and the bytes actually written agree.
		if (data.length != fileSize)
			throw new RuntimeException("bad math");
		
		return data;
	}

	public static byte[] encodeBmp32(final int[] pixelColor, final int width, final int height) throws IOException
	{
		int remains = width % 4;
		int stuffBytes = (4 - remains) % 4;
		int imgSize = (width * 4 + stuffBytes) * height;
		int fileSize = imgSize + 54;
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(fileSize);
		DataOutputStream bmp = new DataOutputStream(buffer);
		
		bmp.writeByte((byte)'B');
		bmp.writeByte((byte)'M');
		
		bmp.writeInt(swapInt32(fileSize)); // filesize
		bmp.writeInt(0); // reserved
		bmp.writeInt(swapInt32(54)); // file header + info header
		bmp.writeInt(swapInt32(40)); // info header size
		bmp.writeInt(swapInt32(width));
		bmp.writeInt(swapInt32(height));
		bmp.writeShort(swapInt16((short)1)); // bitplane
		bmp.writeShort(swapInt16((short)32)); // bit count
		bmp.writeInt(0); // compress
		bmp.writeInt(0); // imgsize
		bmp.writeInt(0); // ppm
		bmp.writeInt(0); // ppm
		bmp.writeInt(0); // colors
		bmp.writeInt(0); // imp colors
		
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				int pix = pixelColor[y * width + x];
				// Swapping an ARGB int writes its bytes in B, G, R, A order.
				bmp.writeInt(swapInt32(pix)); // Blue, Green, Red, Alpha
			}
			for (int x = 0; x < stuffBytes; x++) {
				bmp.writeByte(0);
			}
		}
		
		byte[] data = buffer.toByteArray();
		buffer.close();
		
		if (data.length != fileSize)
			throw new RuntimeException("bad math");
		
		return data;
	}

	public static byte[] encodeBmp1(final int[] pixelColor, final int width, final int height) throws IOException
	{
		// Each row starts on a new byte and is padded to a multiple of four bytes.
		int rowBytes = (width + 7) / 8;
		// Example: width 128 gives rowBytes 16 and no padding; width 10 gives rowBytes 2 plus 2
		// padding bytes, so each row takes 4 bytes.
		int remains = rowBytes % 4;
		int stuffBytes = (4 - remains) % 4;
		int imgSize = (rowBytes + stuffBytes) * height;
		// 62 is the 54-byte header plus a two-entry color table of 4 bytes each.
		int fileSize = imgSize + 62;
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(fileSize);
		DataOutputStream bmp = new DataOutputStream(buffer);
		
		bmp.writeByte((byte)'B');
		bmp.writeByte((byte)'M');
		
		bmp.writeInt(swapInt32(fileSize)); // filesize
		bmp.writeInt(0); // reserved
		bmp.writeInt(swapInt32(62)); // file header + info header
		bmp.writeInt(swapInt32(40)); // info header size
		bmp.writeInt(swapInt32(width));
		bmp.writeInt(swapInt32(height));
		bmp.writeShort(swapInt16((short)1)); // bitplane
		bmp.writeShort(swapInt16((short)1)); // bit count
		bmp.writeInt(0); // compress
		bmp.writeInt(0); // imgsize
		bmp.writeInt(0); // ppm
		bmp.writeInt(0); // ppm
		bmp.writeInt(0); // colors
		bmp.writeInt(0); // imp colors
		// Palette entry 0 is black; written as all-zero bytes, so it needs no swap.
		bmp.writeInt(0); // color black 1st
		
		// The loop below overwrites the caller's pixel array in place with 1 for exact white and 0
		// for anything else.
		int totalPixel = height * width;

		// Translate from ARGB color to boolean color.
		for (int i = 0; i < totalPixel; ++i) {
			// 1 for white or 0 for black.
			pixelColor[i] = (pixelColor[i] == Color.WHITE) ? 1 : 0;
		}

		// Compress 1-bit pixels into bytes.
		byte[] smallPixels = new byte[rowBytes * height];
		// Byte b covers row b / rowBytes, starting at pixel (b % rowBytes) * 8, with the leftmost
		// pixel in the most significant bit.
		for (int b = 0; b < smallPixels.length; b++) {
			// Stops at the row's width, so unused trailing bits of the last byte stay 0 (palette
			// black).
			for (int p = 0; p < 8 && (b % rowBytes) * 8 + p < width; p++) {
				// Shift 1 or 0 to the correct bit position then OR (add) it to
				// the byte.
				smallPixels[b] |= pixelColor[(b / rowBytes) * width + (b % rowBytes) * 8 + p] << (7 - p);
			}
		}
		
		//reverse line order of the image
		byte[] reversePixels = new byte[imgSize];
		// Copies packed rows bottom-up into the padded buffer; skipping stuffBytes leaves the
		// padding as the array's initial zeros.
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < rowBytes; x++) {
				reversePixels[i] = smallPixels[(height-1-y)*rowBytes+x];
				i++;
			}
			i += stuffBytes;
		}
		
		// color white 2nd
		bmp.write(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
		// Color table entry 1 (white) is written before the pixel data, so bit 1 means white.
		bmp.write(reversePixels);
		
		byte[] data = buffer.toByteArray();
		buffer.close();
		
		// For width 128 and height 64: imgSize 1024, so 1086 bytes are expected.
		if (data.length != fileSize)
			throw new RuntimeException("bad math");
		
		return data;
	}

	
	private static int swapInt32(int v)
	{
		// Reverses the four bytes, e.g. 54 (0x00000036) becomes 0x36000000, which DataOutputStream
		// writes as 36 00 00 00; masking after each shift keeps sign extension out.
		return ((v & 0x000000ff) << 24)
		| ((v & 0x0000ff00) << 8)
		| ((v >> 8) & 0x0000ff00)
		| ((v >> 24) & 0x000000ff);
	}
	
	private static short swapInt16(short v)
	{
		// Reverses the two bytes, e.g. 1 becomes 0x0100, which is written as 01 00.
		return (short)(
		((v & 0x000000ff) << 8)
		| ((v >> 8) & 0x0000ff)
		);
	}

}
