/*
 * SurfaceView that owns the default camera for the life of its surface. surfaceCreated opens it
 * and turns the display 90 degrees. surfaceChanged picks a preview size, starts the preview and
 * reports the size. surfaceDestroyed stops and releases the camera. The previewing flag and
 * getCameraResolution tell BarcodeCaptureHView when frames can be requested and what size they
 * are; the resolution reads 0 by 0 until the first surfaceChanged.
 */
package com.galvetia.bizmob.plugin.project.barcode;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.util.UiUtil;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "a";

    protected SurfaceHolder surfaceHolder;
    protected Camera camera;
    protected boolean previewing = false;
    protected int targetWidth;
    protected int targetHeight;
    protected int offset;
    protected PreviewSizeListener eventListener;

    protected int previewWidth;
    protected int previewHeight;

    public interface PreviewSizeListener {
        public void onSizeChanged(int w, int h);
    }

    public CameraPreview(Context context, int offset, int target_width, int target_height) {
        super(context);
        this.offset = offset;
        this.targetWidth = target_width;
        this.targetHeight = target_height;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);

        // Push buffers are required for camera preview on very old Android releases and ignored on
        // later ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setOnEventListener(PreviewSizeListener listener) {
        this.eventListener = listener;
    }

    public Point getCameraResolution() {
        return new Point(previewWidth, previewHeight);
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Now that the size is known, set up the camera parameters and begin the preview.

        if (previewing) {
            // A running preview is stopped first because its size cannot change while it runs.
            camera.stopPreview();
        }
        Camera.Parameters parameters = camera.getParameters();

        //카메라 사이즈를 동적으로 잡도록 하는 로직.
        double optimized_val = Double.MAX_VALUE;
        Camera.Size optimized_size = null;
        // Sizes are landscape and targets portrait, so width is compared with targetHeight and
        // height with targetWidth, by squared distance, among sizes at most 600 tall. For a 1080
        // by 1920 target, 800x480 scores 1120²+600² = 1614400 and beats 640x480 at 1280²+600² =
        // 1998400.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.height <= 600) {
                double val = Math.pow(targetHeight - size.width, 2) + Math.pow(targetWidth - size.height, 2);
                if (val < optimized_val) {
                    optimized_val = val;
                    optimized_size = size;
                }
            }
        }
        int optimizedPreviewHeight = optimized_size.height;
        int optimizedPreviewWidth = optimized_size.width;
        previewWidth = optimizedPreviewWidth;
        previewHeight = optimizedPreviewHeight;

        parameters.setPreviewSize(previewWidth, previewHeight);

        //카메라 회전관련 때문에 셋팅.
        parameters.setRotation(90);

        // The 90 degree rotation applies to captured pictures, not preview frames, which still
        // arrive landscape; BarcodeCaptureHView rotates them itself.
        camera.setParameters(parameters);

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // A failure to attach the surface is only logged, with the message shown in debug mode
            // only, and the preview is started anyway.
            AppLogger.debug(TAG, "Error " + (UiUtil.isDebugMode() ? e.getMessage() : ""));
        }
        camera.startPreview();
        previewing = true;

        // Reported on every surface change, after the new size is in effect.
        if (eventListener != null) {
            eventListener.onSizeChanged(previewWidth, previewHeight);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where to draw.
        camera = Camera.open();
        // Turns only what is displayed; frame data keeps the camera's orientation.
        camera.setDisplayOrientation(90);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        camera.cancelAutoFocus();
        // Clearing the frame callback before stopping ends frame delivery to the view, and
        // previewing goes false so the view's pending retries stop requesting frames.
        camera.setPreviewCallback(null);
        camera.stopPreview();

        camera.release();

        previewing = false;
    }

}
