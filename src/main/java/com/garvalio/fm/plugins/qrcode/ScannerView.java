/*
 * Shows a camera preview and decodes QR codes from its frames with zxing. Preview callbacks arrive
 * for every frame. The volatile decoding flag lets only one frame at a time go to the
 * single-thread decoder, and frames that arrive meanwhile are dropped. A decoded text is posted to
 * the main thread and delivered only while the callback's isStop() is false. Orientation and flash
 * mode are applied directly to the open camera. The flash methods do nothing while the camera is
 * closed.
 */
package com.garvalio.fm.plugins.qrcode;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫码预览：start() 打开相机并预览，逐帧用 zxing 识别二维码，识别到的第一个结果在主线程交给 ScanCallBack；
 * stop() 释放相机。闪光灯通过相机的 flash mode 控制。
 */
public class ScannerView extends SurfaceView implements Camera.PreviewCallback {

    public interface ScanCallBack {
        void onScanResult(String result);

        boolean isStop();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs one decode at a time, off the thread that delivers preview frames.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private Camera camera;
    private ScanCallBack scanCallBack;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Written on both the frame thread and the decoder thread, hence volatile.
     */
    private volatile boolean decoding;

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanCallBack(ScanCallBack scanCallBack) {
        this.scanCallBack = scanCallBack;
    }

    // 1 竖屏，2 横屏
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (camera != null) {
            // Landscape maps to 0 degrees; any other value maps to 90.
            camera.setDisplayOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 90);
        }
    }

    public void start() throws Exception {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        try {
            // Applies any orientation set while the camera was closed.
            setOrientation(orientation);
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Releases the half-set-up camera before rethrowing, so isOpen() reports false after a
            // failed start.
            stop();
            throw e;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // shutdown() lets a decode already submitted finish but accepts no new tasks.
        decoder.shutdown();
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

    public boolean isOpen() {
        return camera != null;
    }

    public void flashTorch() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void flashOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    public boolean isFlashOn() {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // A frame that arrives while a decode runs is skipped rather than queued.
        if (decoding || data == null) {
            return;
        }
        decoding = true;
        // The preview size is read on this thread, so the worker never calls into the camera,
        // which stop() may have released by then.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                // Cleared before the result is posted, so later frames can decode the same code
                // again. A callback that wants only one result must then report isStop() true.
                decoding = false;
                if (text != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread when the post runs, since the scan may
                            // have been stopped after decoding.
                            if (scanCallBack != null && !scanCallBack.isStop()) {
                                scanCallBack.onScanResult(text);
                            }
                        }
                    });
                }
            }
        });
    }

    // 预览帧为 NV21，取亮度平面识别
    private static String decode(byte[] data, int width, int height) {
        try {
            // Uses only the first width*height bytes, the luma plane, over the whole frame without
            // mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (Exception e) {
            // zxing throws when a frame holds no readable code, and that case becomes null so the
            // frame is simply ignored.
            return null;
        }
    }
}
