/*
 * Camera scanning view that hosts a CameraPreview and reports the first ZXing decode to a
 * BarcodeCaptureListener. tryStartDecoding starts autofocus and installs the frame callback. Each
 * autofocus completion schedules another attempt 1500 ms later while nothing is decoded, so
 * focusing repeats. Each frame is rotated to portrait and decoded. A hit sets the decoded latch
 * and removes the callback, which stops the loop until resumeDecoding clears the latch.
 * setupScanner must run before any decoding call, since the loop uses preview.
 */
package com.galvetia.bizmob.plugin.project.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeCaptureHView extends FrameLayout {

    protected CameraPreview preview;
    protected Reader barcodeReader;

    protected int previewWidth;
    protected int previewHeight;
    /**
     * Set to 1 when an autofocus completes and back to 0 when a frame is handled.
     */
    protected int focusState = 0;
    protected boolean decoded = false;
    /**
     * When true, attempts only trigger autofocus and no frames are decoded.
     */
    protected boolean callbackDisabled = false;

    protected BarcodeCaptureListener captureListener;

    /**
     * Band in view pixels stored by setOverlayBounds, which also requests a redraw.
     */
    private int overlayTop = 0;
    private int overlayBottom = 0;

    public BarcodeCaptureHView(Context context) {
        super(context);
    }

    public BarcodeCaptureHView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverlayBounds(int top, int bottom) {
        overlayTop = top;
        overlayBottom = bottom;
        invalidate();
    }

    public interface BarcodeCaptureListener {
        public void onBarcodeCaptured(String data, String type);
        public void onPreviewSizeChanged(int w, int h);
    }

    public void setOnBarcodeCaptureListener(BarcodeCaptureListener listener) {
        this.captureListener = listener;
    }

    public Point getCameraResolution() {
        if (preview != null) {
            return preview.getCameraResolution();
        }
        return null;
    }

    @Override
    protected void setChildrenDrawingCacheEnabled(boolean enabled) {
        super.setChildrenDrawingCacheEnabled(enabled);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.save();

        canvas.restore();
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
    }

    /**
     * 멈춰진 디코딩을 재개
     */
    public void resumeDecoding() {
        decoded = false;
        tryStartDecoding();
    }

    /**
     * 오토 포커스 취소.
     */
    public void pauseScanning() {
        if (preview != null && preview.getCamera() != null) {
            preview.getCamera().cancelAutoFocus();
        }
    }

    /**
     * 화면에 표시.
     */
    protected void setupScanner(final int screen_w, final int screen_h) {
        previewWidth = screen_w;
        previewHeight = screen_h;

        barcodeReader = new MultiFormatReader();

        //카메라 가이드 세로 오프셋
        int cameraOffset = 180;
        // The vertical offset of 180 is passed through to CameraPreview unchanged.
        preview = new CameraPreview(getContext(), cameraOffset, screen_w, screen_h);

        preview.setOnEventListener(new CameraPreview.PreviewSizeListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                if (captureListener != null) {
                    captureListener.onPreviewSizeChanged(w, h);
                }
            }
        });
        addView(preview);
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus (boolean success, Camera camera) {
            // Runs whether or not focusing succeeded; the delayed retry checks isPreviewing
            // because the surface may have been destroyed meanwhile.
            focusState = 1;
            if (!decoded) {
                preview.postDelayed(new Runnable() {
                    public void run() {
                        if (preview.isPreviewing()) {
                            tryStartDecoding();
                        }
                    }
                }, 1500);
            }
        }
    };

    //프리 뷰 콜백
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Preview sizes are in camera orientation, so res.x is the frame width and res.y its
            // height. NV21 frames start with width*height luminance bytes, which is all
            // decodeFrame reads.
            Point res = preview.getCameraResolution();
            decodeFrame(data, res.x, res.y);
        }
    };

    private void decodeFrame(byte[] data, int width, int height) {
        focusState = 0;

        // Rotate the frame 90 degrees clockwise
        byte[] rotatedData = new byte[data.length];
        // Pixel (x, y) moves to row x, column height-1-y of an image height wide and width tall.
        // With width 4 and height 2, pixel (0,0) lands at index 1 and (3,1) at index 6. Only the
        // first width*height bytes are filled.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
        }

        // The rotated image is passed uncropped, its width being the original height.
        ByteArrayLuminanceSource source = new ByteArrayLuminanceSource(rotatedData, height, width, 0, 0, height, width);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = barcodeReader.decode(bitmap);
            if (result != null) {
                decoded = true;
                // Removing the frame callback before notifying means no later frame is decoded
                // after the first hit.
                preview.getCamera().setPreviewCallback(null);
                onBarcodeDetected(result.getText(), result.getBarcodeFormat().name());
            }
        } catch (ReaderException e) {
        } finally {
            // A ReaderException only means this frame held no code; the reset clears reader state
            // before the next frame.
            barcodeReader.reset();
        }
    }

    protected void onBarcodeDetected(String data, String type) {
        if (captureListener != null) {
            captureListener.onBarcodeCaptured(data, type);
        }
    }

    /**
     * 주기적으로 오토 포커스 호출.
     */
    protected void tryStartDecoding() {
        // Keeps a late delayed retry from restarting the loop after a hit.
        if (decoded) { return; }
        if (preview != null && preview.isPreviewing()) {
            Camera camera = preview.getCamera();
            camera.autoFocus(autoFocusCallback);
            if (!callbackDisabled) {
                preview.getCamera().setPreviewCallback(previewCallback);
            }
        }
        else {
            // Polls every 1500 ms until the surface is previewing.
            preview.postDelayed(new Runnable() {
                public void run() {
                    tryStartDecoding();
                }
            }, 1500);
        }
    }
}
