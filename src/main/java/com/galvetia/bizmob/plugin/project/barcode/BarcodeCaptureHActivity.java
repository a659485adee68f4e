/*
 * Full-screen scanner screen that places the camera view from BarcodeCaptureHView under an
 * inflated guide layout. It takes its titles and a must_return_result flag from the launching
 * intent. It finishes with result code 1020 and a bundle whose "type" is "scan", "input" or
 * "close". Decoded text goes from the view's listener through a QR trim into onBarcodeScanned.
 * Scanning is resumed in onResume and autofocus is cancelled in onPause.
 */
package com.galvetia.bizmob.plugin.project.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coway.iocare.R;
import com.galvetia.bizmob.util.UiUtil;
import com.tsengvn.typekit.Typekit;
import com.tsengvn.typekit.TypekitContextWrapper;

public class BarcodeCaptureHActivity extends Activity implements View.OnClickListener{

    /**
     * Read from the launch extras; scan and input exits depend on it, while close does not.
     */
    protected boolean mustReturnResult = false;

    protected BarcodeCaptureHView captureView;
    protected ImageView inputButton;
    protected FrameLayout rootLayout;
    protected View guideView;
    protected ViewGroup contentLayout;
    private String scannedValue;
    private TextView inputTextView;
    private String topTitle;
    private String bottomTitle;
    private TextView scanTitleView, bottomTitleView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Typekit apply its registered fonts to views inflated by
        // this activity.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        UiUtil.setupActivity(this);

        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);

        contentLayout = new RelativeLayout(this);
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The full display size, not the content area, becomes the target size that CameraPreview
        // matches its preview size against.
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        captureView = new BarcodeCaptureHView(this);
        captureView.setupScanner(metrics.widthPixels, metrics.heightPixels);
        captureView.setOnBarcodeCaptureListener(new BarcodeCaptureHView.BarcodeCaptureListener() {

            @Override
            public void onPreviewSizeChanged(int w, int h) {
            }

            @Override
            public void onBarcodeCaptured(String data, String type)
            {
                // For QR codes, everything up to and including the first "a=" is dropped, so
                // "id?a=123&b=4" yields "123&b=4". Text without "a=", and every other format,
                // passes through unchanged.
                if (type.equals("QR_CODE"))
                {
                    int index = data.indexOf("a=");
                    if(index != -1){
                        data = data.substring(index + "a=".length());
                    }
                }

                onBarcodeScanned(data, type);
            }
        });

        RelativeLayout.LayoutParams captureParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        captureParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        contentLayout.addView(captureView, captureParams);

        // Extras are read before setupViews because it needs topTitle and bottomTitle for the
        // labels; with no extras the flag stays false and both titles stay null.
        Bundle data = getIntent().getExtras();

        // must return result
        if(data != null) {
            mustReturnResult = data.getBoolean("must_return_result", false);
            topTitle = data.getString("topTitle");
            bottomTitle = data.getString("bottomTitle");
        }

        setupViews();
        try {
            // On SDK levels above M the font is registered as Typekit's normal face. On M and
            // older it is loaded from assets and set on both title views at 16sp. Any failure,
            // such as a missing asset, is printed and the default font is kept.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                Typekit.getInstance().addNormal(Typekit.createFromAsset(this, "font/SpoqaHanSansLight.ttf"));

            }else {
                Typeface typefaceScan = android.graphics.Typeface.createFromAsset(getAssets(), "font/SpoqaHanSansLight.ttf");
                scanTitleView.setTypeface(typefaceScan);
                scanTitleView.setTextSize(16);

                bottomTitleView.setTypeface(typefaceScan);
                bottomTitleView.setTextSize(16);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Must run after captureView is created, because the layout listener registered here writes
     * the overlay band into it.
     */
    protected void setupViews() {
        if (guideView != null) {
            contentLayout.removeView(guideView);
        }

        guideView = LayoutInflater.from(this).inflate(R.layout.barcode_capture_guide_view,null);
        rootLayout.addView(guideView);

        final LinearLayout topLayout = (LinearLayout) guideView.findViewById(R.id.text_barcode_layout_top);
        final LinearLayout bottomLayout = (LinearLayout) guideView.findViewById(R.id.text_barcode_layout_bottom);

        ViewTreeObserver vto = topLayout.getViewTreeObserver();
        // The listener is never removed, so every layout pass pushes the band between the bottom
        // of the top text block and the top of the bottom block. With a top block at y 100 and
        // height 80, and a bottom block at y 1500, the band is 180 to 1500.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                captureView.setOverlayBounds((int) (topLayout.getY() + topLayout.getHeight()), (int) bottomLayout.getY());

            }
        });

        scanTitleView = findViewById(R.id.text_barcode_scan);
        scanTitleView.setText(topTitle);

        ImageView closeButton = findViewById(R.id.img_close);

        // bottomTitleView and inputTextView are found by the same id, so the bottom title text is
        // also the manual-input tap target wired below.
        bottomTitleView = findViewById(R.id.btn_barcode_input_text);
        bottomTitleView.setText(bottomTitle);

        inputTextView = findViewById(R.id.btn_barcode_input_text);
        inputButton = findViewById(R.id.btn_barcode_input);
        // The image and the text both return type "input" with no serNr, and only when
        // must_return_result is set.
        inputButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mustReturnResult) {
                    Intent result = new Intent();

                    Bundle dataResult = new Bundle();
                    dataResult.putString("type", "input");
                    dataResult.putBoolean("result", true);

                    result.putExtras(dataResult);
                    setResult(1020, result);

                    finish();
                }
            }
        });
        inputTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mustReturnResult) {
                    Intent result = new Intent();

                    Bundle dataResult = new Bundle();
                    dataResult.putString("type", "input");
                    dataResult.putBoolean("result", true);

                    result.putExtras(dataResult);
                    setResult(1020, result);

                    finish();
                }
            }
        });

        findViewById(R.id.img_close).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Clears the decoded latch and starts the focus-and-frame loop; if the surface is not
        // previewing yet, the view retries every 1500 ms.
        resumeScanning();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only autofocus is cancelled here; the camera itself is released when the preview surface
        // is destroyed.
        pauseScanning();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Returns type "close" with an empty serNr whatever must_return_result is, and finishes
        // without the default back handling.
        pauseScanning();

        Intent result = new Intent();

        Bundle data = new Bundle();
        data.putString("type", "close");
        data.putBoolean("result", true);
        data.putString("serNr", "");

        result.putExtras(data);
        setResult(1020, result);

        finish();
    }


    protected void resumeScanning() {
        captureView.resumeDecoding();
    }

    protected void pauseScanning() {
        captureView.pauseScanning();
    }

    /**
     * With must_return_result set, the value goes back as serNr with type "scan". Otherwise the
     * scan is ignored, and because the view has already set its decoded latch and removed the
     * frame callback, nothing more is decoded until resumeScanning runs.
     */
    protected void onBarcodeScanned(String data, String type) {
        if (mustReturnResult) {

            pauseScanning();

            scannedValue = data;

            UiUtil.notifyScanned(this);

            Intent result = new Intent();

            Bundle dataResult = new Bundle();
            dataResult.putString("type", "scan");
            dataResult.putBoolean("result", true);
            dataResult.putString("serNr", scannedValue);

            result.putExtras(dataResult);
            setResult(1020, result);

            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the close image is routed here, and it behaves like the back key.
        switch (view.getId()) {
            case R.id.img_close: {
                onBackPressed();
                break;
            }
        }
    }
}
