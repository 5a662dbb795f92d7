/*
 * Crops JPEG-encoded bytes to a horizontally centered region, rotates it, and writes it as a JPEG
 * on a background thread, reporting the outcome on the main thread. saveBitmapToFile resolves the
 * target file and crops on the caller's thread. It then starts a thread running saveOutput, which
 * posts SAVE_SUCCESS or SAVE_ERROR to the static InnerHandler. The handler hands the file to the
 * static listener, so whichever listener was set last receives every result. mSaving turns a
 * second save request into a no-op until saveOutput finishes.
 */
package com.garvalio.fm.plugins.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage{

    private String TAG = "CropImage";

    /**
     * Message codes sent from the save thread to InnerHandler; msg.obj always carries the target
     * File.
     */
    private static final int SAVE_SUCCESS = 1001;

    private static final int SAVE_ERROR = 1002;

    private static CropImage mInstance;

    /**
     * Static, so one listener serves every save; each setOnBitmapSaveCompleteListener call
     * replaces it.
     */
    private static OnBitmapSaveCompleteListener mListener;

    /**
     * Set before a save starts and cleared by saveOutput on the worker thread; while true,
     * saveBitmapToFile returns at once.
     */
    private boolean mSaving = false;

    /**
     * Bound to the main looper so listener callbacks run on the UI thread.
     */
    private static Handler mHandler = new InnerHandler();

    /**
     * Creates the shared instance lazily; the second null check inside the lock keeps two racing
     * callers from each creating one.
     */
    public static CropImage getInstance() {
        if (mInstance == null) {
            synchronized (CropImage.class) {
                if (mInstance == null) {
                    mInstance = new CropImage();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null for a non-positive width or when memory runs out; otherwise the region starts
     * at the top edge and is centered horizontally.
     */
    public Bitmap getCropBitmap(byte[] data, int matchWidth, int matchHeight, float rotation) {
        if (matchWidth <= 0 || matchHeight < 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int width = bitmap.getWidth();
        try {
            // Example: a 1920-pixel-wide image with matchHeight 1080 starts the crop at x = (1920
            // - 1080) * 0.5 = 420; the matrix rotates the cropped region, so after 90 degrees it
            // ends up matchWidth wide and matchHeight tall.
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            // the second size argument is the crop width, the first one the crop height
            bitmap = Bitmap.createBitmap(bitmap, (int) ((width - matchHeight) * 0.5), 0, matchHeight, matchWidth, matrix, false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    public void saveBitmapToFile(byte[] data, String path, int matchWidth, int matchHeight, final Context context) {
        if(mSaving){
            return;
        }
        mSaving = true;
        // Relative paths are placed under DCIM/crop on mounted external storage, otherwise under
        // the data directory.
        File directory = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                new File(Environment.getExternalStorageDirectory(), "/DCIM/crop/") : Environment.getDataDirectory();
        final File saveFile;
        if (!path.startsWith("/")) {//如果是相对路径，则创建绝对路径
            path = directory.getAbsolutePath() + File.separator + path;
        }
        saveFile = new File(path);
        // An existing file is deleted and then recreated empty, along with any missing parent
        // folders; a failed creation is only logged and the save still goes ahead.
        if (saveFile.exists()) {
            saveFile.delete();
        }
        if (!saveFile.exists()) {
            File parentFile = saveFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
        // Cropping runs on the calling thread with a fixed 90-degree rotation; only compressing
        // and writing move to the new thread.
        final Bitmap croppedImage = getCropBitmap(data, matchWidth, matchHeight, 90);
        new Thread() {
            @Override
            public void run() {
                saveOutput(croppedImage, outputFormat, saveFile, context);
            }
        }.start();
    }

    private void saveOutput(Bitmap croppedImage, Bitmap.CompressFormat outputFormat, final File saveFile, Context context) {
        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(Uri.fromFile(saveFile));
            // A null stream, a null bitmap from a failed crop, or compress returning false all
            // report SAVE_ERROR; JPEG quality is 90.
            if (outputStream != null && croppedImage != null && croppedImage.compress(outputFormat, 90, outputStream)) {
                Message.obtain(mHandler, SAVE_SUCCESS, saveFile).sendToTarget();
            } else {
                Message.obtain(mHandler, SAVE_ERROR, saveFile).sendToTarget();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Message.obtain(mHandler, SAVE_ERROR, saveFile).sendToTarget();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared only after the stream is closed, so a new save can't start while this file is
        // still open; the bitmap was made only for this save and is recycled here.
        mSaving = false;
        if (croppedImage != null) croppedImage.recycle();
    }

    public void setOnBitmapSaveCompleteListener(OnBitmapSaveCompleteListener listener) {
        mListener = listener;
    }

    public interface OnBitmapSaveCompleteListener {
        void onBitmapSaveSuccess(File file);

        void onBitmapSaveError(File file);
    }

    /**
     * Static nested class, so it holds no CropImage reference; it reads mListener at delivery
     * time, so a listener set after the save started still gets the result.
     */
    private static class InnerHandler extends Handler {
        public InnerHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            File file = (File) msg.obj;
            switch (msg.what) {
                case SAVE_SUCCESS:
                    if (mListener != null) {
                        mListener.onBitmapSaveSuccess(file);
                    }
                    break;
                case SAVE_ERROR:
                    if (mListener != null) {
                        mListener.onBitmapSaveError(file);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
