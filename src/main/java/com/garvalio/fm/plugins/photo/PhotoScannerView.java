/*
 * Takes a single photo through the old Camera API and hands the path of the saved file to a
 * callback. start() opens the camera and requests autofocus. A successful focus asks for exactly
 * one preview frame. That frame is converted from NV21 to a bitmap, compressed to JPEG and passed
 * to CropImage, and this view listens for the save result. A failed focus or a failed save starts
 * the focus cycle again. A successful save ends the cycle, so one start() yields at most one
 * result. stop() releases the camera, and callbacks that arrive afterwards see the null field.
 */
package com.garvalio.fm.plugins.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 拍照扫描预览：start() 打开相机预览并对焦，对焦成功后取一帧，由 CropImage 裁剪保存到 imagePath，
 * 保存的路径交给 ScanCallBack；stop() 释放相机。
 */
public class PhotoScannerView extends SurfaceView implements Camera.AutoFocusCallback, Camera.PreviewCallback,
        CropImage.OnBitmapSaveCompleteListener {

    public interface ScanCallBack {
        void onScanResult(String result);
    }

    private Camera camera;
    /**
     * Used as given whenever the caller sets no path; an empty or null path leaves it unchanged.
     */
    private String imagePath = "scan.jpg";
    private ScanCallBack scanCallBack;

    public PhotoScannerView(Context context) {
        super(context);
    }

    public PhotoScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImagePath(String imagePath) {
        if (imagePath != null && !imagePath.isEmpty()) {
            this.imagePath = imagePath;
        }
    }

    public void setScanCallBack(ScanCallBack scanCallBack) {
        this.scanCallBack = scanCallBack;
    }

    public boolean isOpen() {
        return camera != null;
    }

    public void start() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // The preview is rotated 90 degrees for portrait display only; the frame data stays in
            // the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            camera.autoFocus(this);
        } catch (Exception e) {
            // Releases a camera opened before the failure. If Camera.open itself threw, the field
            // is still null and stop() returns at once.
            stop();
        }
    }

    public void stop() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The focus result can arrive after stop(); the null field then ends the cycle.
        if (this.camera == null) {
            return;
        }
        if (success) {
            // Only the next single frame is delivered to onPreviewFrame, so each focus success
            // produces at most one save attempt.
            camera.setOneShotPreviewCallback(this);
        } else {
            // Focus is retried until it succeeds or the camera is stopped.
            camera.autoFocus(this);
        }
    }

    // 预览帧（NV21）转 JPEG，竖屏裁剪与视图同比例的区域
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        toBitmap(data, size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Crop width and height swap the preview's dimensions, in line with the 90-degree display
        // orientation set in start().
        int cropWidth = size.height;
        int cropHeight = size.width;
        if (getWidth() > 0 && getHeight() > 0) {
            // Keeps the view's aspect ratio, capped at the frame's long side. For a 1920x1080
            // preview in a 1080x1800 view, the crop is 1080 wide and min(1920, 1080*1800/1080) =
            // 1800 high.
            cropHeight = Math.min(size.width, size.height * getHeight() / getWidth());
        }
        CropImage cropImage = CropImage.getInstance();
        cropImage.setOnBitmapSaveCompleteListener(this);
        cropImage.saveBitmapToFile(jpeg.toByteArray(), imagePath, cropWidth, cropHeight, getContext());
    }

    // NV21：亮度平面后接交错的 V、U 平面
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // Each 2x2 pixel block shares one V,U pair that follows the luma plane. For width
                // 4, height 2 and pixel (3,1), the index is 8 + 0*4 + 2 = 10, so V is at 10 and U
                // is at 11.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = Math.max(0, Math.min(255, (int) (luma + 1.402f * v)));
                int g = Math.max(0, Math.min(255, (int) (luma - 0.344f * u - 0.714f * v)));
                int b = Math.max(0, Math.min(255, (int) (luma + 1.772f * u)));
                // Each channel is clamped to 0..255 and packed as opaque ARGB.
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onBitmapSaveSuccess(File file) {
        // After a successful save nothing requests another focus, so scanning stops here until
        // start() is called again on a closed camera.
        if (scanCallBack != null) {
            scanCallBack.onScanResult(file.getAbsolutePath());
        }
    }

    @Override
    public void onBitmapSaveError(File file) {
        if (camera != null) camera.autoFocus(this);// 保存失败时用下一帧再试
    }
}
