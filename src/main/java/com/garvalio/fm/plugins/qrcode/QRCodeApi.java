/*
 * Exposes QR code functions to the plugin layer: decoding a code from an image file, scanning live
 * from a camera overlay, and encoding text into a JPEG that is either saved to a file or returned
 * as Base64. The camera flow inflates a scanner layout onto the window's decor view and keeps its
 * views, the animator and the overlay's screen rectangle in fields. Later calls to resize, pause,
 * resume, the flash methods and stop act on those fields, and each of them does nothing once stop
 * has set preview to null. Both encoding paths go through the request-level encode, which builds
 * the bitmap with the pixel-level encode. Storage and camera work only starts once the matching
 * permission is granted; otherwise the response gets "permission denied".
 */
package com.garvalio.fm.plugins.qrcode;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public final class QRCodeApi extends PluginBase {
    /**
     * Screen rectangle of the scanner overlay, in the coordinates set on the layout; resize uses
     * it for any width, height, x or y the request leaves out.
     */
    private Rect        size = new Rect();
    /**
     * The live scanner view; its parent is the inflated overlay layout, and a null value is how
     * every method tells that no scanner is open.
     */
    private ScannerView preview;
    private TextView    scannerLine;
    private View        rect;
    private TextView    text;
    /**
     * Animator that sweeps scannerLine up and down the scan window; it is cancelled and replaced
     * whenever the window size changes.
     */
    private ObjectAnimator valueAnimator;

    /**
     * Creates an ActivityEvent whose lifecycle callbacks call the base method first, then map
     * pause to pause, resume to resume and destroy to stop on this plugin.
     */
    public QRCodeApi() {
        new ActivityEvent() {
            @Override public void onPause() { super.onPause(); QRCodeApi.this.pause(); }
            @Override public void onResume() { super.onResume(); QRCodeApi.this.resume(); }
            @Override public void onDestroy() { super.onDestroy(); QRCodeApi.this.stop(); }
        };
    }

    @Override
    public String name() {
        return "fm.qrcode";
    }

    /**
     * Tears down any open scanner overlay whenever a new page starts loading, so it does not stay
     * on top of unrelated content.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        stop();
    }

    /**
     * Reads the "path" image from storage and decodes it with zxing; if no code is found, the
     * exception from decode leaves run and goes to async along with response.
     */
    private void fromFile(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override public void run() throws Throwable {
                        Bitmap    bitmap    = BitmapFactory.decodeFile(request.getString("path", ""));
                        int       width     = bitmap.getWidth();
                        int       height    = bitmap.getHeight();
                        // ARGB pixels are copied row by row with stride width, the layout
                        // RGBLuminanceSource expects.
                        int[]     pixels    = new int[width * height];
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                        RGBLuminanceSource source    = new RGBLuminanceSource(width, height, pixels);
                        HashMap            hints     = new HashMap();
                        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                        HybridBinarizer    binarizer = new HybridBinarizer(source);
                        BinaryBitmap       binary    = new BinaryBitmap(binarizer);
                        QRCodeMultiReader  reader    = new QRCodeMultiReader();
                        Result             result    = reader.decode(binary, hints);
                        response.onSuccess(result.getText());
                    }
                }, response);
            }
        });
    }

    /**
     * Builds the scanning overlay from the "scanner" layout resource; request keys x, y, width,
     * height, text, scanRectRate, autoStop and orientation control it, and missing keys default to
     * the full screen at the origin.
     */
    private void fromCamera(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.CAMERA, 0x10, new Permission.PermissionReceiver() {
            @Override public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                    return;
                }
                async(response, new AsyncBlock() {
                    @Override public void run() throws Throwable {
                        // Removes any overlay that is still open, so only one scanner is shown at
                        // a time.
                        QRCodeApi.this.stop();

                        View layout = context.getLayoutInflater().inflate(getResId("scanner", "layout"), null, false);
                        preview = layout.findViewById(getResId("preview", "id"));
                        text    = layout.findViewById(getResId("text", "id"));
                        FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(
                                request.getInt("width", getScreenWidth()),
                                request.getInt("height", getScreenHeight())
                        );

                        layout.setX(request.getInt("x", 0));
                        // The status bar height is added so that y is counted from below the
                        // status bar. For example, y=100 with a 60 px bar places the layout at
                        // 160.
                        layout.setY(request.getInt("y", 0) + getStatusBarHeight());
                        text.setText(request.getString("text", "将二维码放到框内，即可自动扫描"));

                        // Records the overlay bounds for resize. With x=0, y=160 and a 1080×1920
                        // layout, size becomes (0, 160, 1080, 2080).
                        size.set((int) layout.getX(), (int) layout.getY(),
                                (int) (layout.getX() + listLp.width),
                                (int) (layout.getY() + listLp.height));

                        float rate = request.getFloat("scanRectRate", 0.6f); // 宽高百分比大小
                        int minSize = listLp.width < listLp.height ? listLp.width : listLp.height;
                        // The square scan window is a fraction of the shorter side: 1080×1920 with
                        // rate 0.6 gives minSize 1080 and winSize 648.
                        int winSize = (int) (minSize * rate);

                        rect = layout.findViewById(getResId("rect", "id"));
                        FrameLayout.LayoutParams rectLp = (FrameLayout.LayoutParams) rect.getLayoutParams();
                        rectLp.width  = winSize;
                        rectLp.height = winSize;
                        rect.setLayoutParams(rectLp);

                        scannerLine = layout.findViewById(getResId("line", "id"));
                        // The line view is a TextView with a 2 dip text size; its height is then
                        // taken from that text size in pixels, so the line's thickness follows
                        // screen density.
                        scannerLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 2);
                        FrameLayout.LayoutParams lineLp = (FrameLayout.LayoutParams) scannerLine.getLayoutParams();
                        lineLp.width  = winSize;
                        lineLp.height = (int) scannerLine.getTextSize();
                        scannerLine.setLayoutParams(lineLp);
                        // Sweeps the line from −winSize/2 to +winSize/2 around its laid-out
                        // position, which is −324 to 324 for winSize 648. The duration scales with
                        // rate, so 0.6 gives 1200 ms per pass, reversing without end.
                        valueAnimator = ObjectAnimator.ofFloat(scannerLine, "translationY", -winSize / 2f, winSize / 2f);
                        valueAnimator.setDuration((long) (2000f * rate));
                        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
                        valueAnimator.start();

                        // Moves the prompt text down by half the window plus one line height from
                        // its laid-out position.
                        text.setTranslationY(winSize / 2f+text.getLineHeight());
                        final boolean autoStop = request.getBoolean("autoStop", true);

                        ViewGroup parent = (ViewGroup) context.getWindow().getDecorView();
                        parent.addView(layout, listLp);
                        preview.setOrientation(request.getInt("orientation", 1));
                        // The callback marks itself stopped on the first result and reports that
                        // through isStop. With autoStop it removes the overlay through stop;
                        // otherwise it only pauses the camera and leaves the views on screen.
                        preview.setScanCallBack(new ScannerView.ScanCallBack() {
                            boolean stopState = false;
                            @Override public void onScanResult(String result) {
                                stopState = true;
                                if (autoStop)
                                    QRCodeApi.this.stop();
                                else
                                    QRCodeApi.this.pause();
                                response.onSuccess(result);
                            }
                            @Override public boolean isStop() { return stopState; }
                        });
                        preview.start();
                    }
                });
            }
        });
    }

    /**
     * Changes the geometry of an open overlay in place. Unlike fromCamera, an explicit y here is
     * used as given without adding the status bar height, while the default keeps size.top, which
     * already includes it.
     */
    private void resize(final PluginRequest request) {
        if (preview == null) return;
        async(null, new AsyncBlock() {
            @Override public void run() throws Throwable {
                View parent = (View) preview.getParent();
                // Looks the preview up again in the same parent, so the fields keep pointing at
                // the views inside the current overlay.
                preview = parent.findViewById(getResId("preview", "id"));
                TextView text = parent.findViewById(getResId("text", "id"));

                FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(
                        request.getInt("width", size.width()),
                        request.getInt("height", size.height())
                );

                parent.setX(request.getFloat("x", size.left));
                parent.setY(request.getFloat("y", size.top));

                size.set((int) parent.getX(), (int) parent.getY(),
                        (int) (parent.getX() + listLp.width),
                        (int) (parent.getY() + listLp.height));

                float rate    = request.getFloat("scanRectRate", 0.6f); // 宽高百分比大小
                int   minSize = listLp.width < listLp.height ? listLp.width : listLp.height;
                int   winSize = (int) (minSize * rate);

                View rect = parent.findViewById(getResId("rect", "id"));
                FrameLayout.LayoutParams rectLp = (FrameLayout.LayoutParams) rect.getLayoutParams();
                rectLp.width  = winSize;
                rectLp.height = winSize;
                rect.setLayoutParams(rectLp);

                // Only the width of the scan line changes; the height keeps the value fromCamera
                // derived from the 2 dip text size.
                FrameLayout.LayoutParams lineLp = (FrameLayout.LayoutParams) scannerLine.getLayoutParams();
                lineLp.width  = winSize;
                scannerLine.setLayoutParams(lineLp);
                if (valueAnimator != null) valueAnimator.cancel();
                valueAnimator = ObjectAnimator.ofFloat(scannerLine, "translationY", -winSize / 2f, winSize / 2f);
                valueAnimator.setDuration((long) (2000f * rate));
                valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
                valueAnimator.start();

                text.setTranslationY(winSize / 2f+text.getLineHeight());
            }
        });
    }

    /**
     * Both flash methods go through sync and return an empty string, because the block's result
     * carries no data.
     */
    private void flashOff() {
        if (preview != null)
            sync(null, new SyncBlock() {
                @Override public String run() throws Throwable { preview.flashOff(); return ""; }
            });
    }

    private void flashTorch() {
        if (preview != null)
            sync(null, new SyncBlock() {
                @Override public String run() throws Throwable { preview.flashTorch(); return ""; }
            });
    }

    /**
     * Stops the camera, cancels the animation, removes the whole overlay (the preview's parent)
     * from the decor view and clears scannerLine and preview. Clearing them makes later pause,
     * resume and resize calls return early. It returns at once if either field is already null.
     */
    private void stop() {
        async(null, new AsyncBlock() {
            @Override public void run() throws Throwable {
                if (preview == null || scannerLine == null) return;
                preview.stop();
                scannerLine.clearAnimation();
                if (valueAnimator != null) valueAnimator.cancel();
                scannerLine = null;
                ViewGroup parent = (ViewGroup) context.getWindow().getDecorView();
                parent.removeView((View) preview.getParent());
                preview = null;
            }
        });
    }

    /**
     * Runs the same camera stop and view removal directly, without async; it leaves the fields and
     * the animator untouched, so preview and scannerLine still refer to the detached views
     * afterwards.
     */
    private void closeView(){
        if (preview == null || scannerLine == null) return;
        preview.stop();
        scannerLine.clearAnimation();
        ViewGroup parent = (ViewGroup) context.getWindow().getDecorView();
        parent.removeView((View) preview.getParent());
    }

    /**
     * Resolves a resource by name and type within the app's own package at runtime; Android's
     * getIdentifier returns 0 when no such resource exists.
     */
    private int getResId(String id, String type) {
        return context.getResources().getIdentifier(id, type, context.getPackageName());
    }

    /**
     * Only stops the camera; the overlay views and the scan-line animation stay in place, so
     * resume can restart the same preview.
     */
    private void pause() {
        if (preview == null || scannerLine == null) return;
        async(null, new AsyncBlock() {
            @Override public void run() throws Throwable {
                preview.stop();
            }
        });
    }

    private void resume() {
        if (preview == null || scannerLine == null) return;
        async(null, new AsyncBlock() {
            @Override public void run() throws Throwable {
                preview.start();
            }
        });
    }

    /**
     * Returns "true" or "false" as text; with no open scanner the answer is "false".
     */
    private String isOpen() {
        return String.valueOf(preview != null && preview.isOpen());
    }

    private String isFlashOn() {
        return String.valueOf(preview != null && preview.isFlashOn());
    }

    /**
     * Encodes the request into a JPEG and returns it as a Base64 string instead of writing a file.
     */
    private void toString(final PluginRequest request, final PluginResponse response) {
        async(new AsyncBlock() {
            @Override public void run() throws Throwable {
                encode(request, false, response);
            }
        }, response);
    }

    private void toFile(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override public void run() throws Throwable {
                        encode(request, true, response);
                    }
                }, response);
            }
        });
    }

    /**
     * Collects the request options, with a default size of 300×300, black on white and no logo,
     * and reports through response. On success the value is the Base64 string or the compress
     * result; if bitmap building fails it is false. Exceptions, such as a color string that
     * Color.parseColor rejects, are caught here and sent to onError.
     */
    private void encode(PluginRequest request, boolean toFile, PluginResponse response) {
        try {
            String  content      = request.getString("content", "");
            int     width        = request.getInt("width", 300);
            int     height       = request.getInt("height", 300);
            String  logoPath     = request.getString("logo", "");
            Bitmap  qrCodeBitmap = encode(
                    width,
                    height,
                    content,
                    request.getString("foreColor", "#000000"),
                    request.getString("backColor", "#ffffff"),
                    logoPath
            );
            Object  result       = false;

            if (qrCodeBitmap != null) {
                if (toFile) {
                    // When no path is given, the file goes to the external storage root, named by
                    // the current time in milliseconds, e.g. "/…/1700000000000.jpg".
                    String  outputPath   = request.getString("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
                    File    outputFile   = new File(outputPath);
                    // The file is written only if createNewFile creates it; if the path already
                    // exists, nothing is written and result stays false.
                    if (outputFile.createNewFile()) {
                        FileOutputStream outputStream = new FileOutputStream(outputPath);
                        result = qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                    }
                } else {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    result = qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    // Base64 with NO_WRAP gives one string without line breaks; if compress
                    // returns false, that false is sent unchanged.
                    if (result == Boolean.TRUE)
                        result = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
                }
            }
            response.onSuccess(result);

        } catch (Exception e) {e.printStackTrace(); response.onError(e.getMessage());}
    }

    /**
     * Builds the QR bitmap pixel by pixel, painting the matrix in the two colors and overlaying a
     * centered logo when the logo path decodes to an image. A WriterException from zxing yields
     * null.
     */
    private Bitmap encode(int width, int height, String content, String foreColor, String backColor, String logo) {
        Bitmap logoBitmap = BitmapFactory.decodeFile(logo);
        if (logoBitmap != null) {
            Matrix       matrix         = new Matrix();
            // Scales the logo to one fifth of each side of the code. For a 300×300 code and a
            // 500×400 logo, the scales 60/500 and 60/400 give a 60×60 logo.
            matrix.setScale((width / 5f) / logoBitmap.getWidth(), (height / 5f) / logoBitmap.getHeight());
            logoBitmap   = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, false);
        }

        QRCodeWriter codeWriter = new QRCodeWriter();
        HashMap      hints = new HashMap();

        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A margin of 0 removes zxing's quiet zone, so modules reach the bitmap edges. Level H is
        // the strongest error correction, which helps the code stay readable under the logo, which
        // covers about 4% of the area.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        int foreColorInt = foreColor == null || foreColor.isEmpty() ? Color.BLACK : Color.parseColor(foreColor);
        int backColorInt = backColor == null || backColor.isEmpty() ? Color.WHITE : Color.parseColor(backColor);
        content = content == null ? "Hello world" : content;

        try {
            BitMatrix bitMatrix = codeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[]     pixels     = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Strict bounds select the logo area. For width 300 and a 60 px logo, x runs
                    // from 121 to 179, reading logo columns 1 to 59, so the logo's first row and
                    // column are never drawn.
                    if (logoBitmap != null && x > (width - logoBitmap.getWidth()) / 2 && x < (logoBitmap.getWidth() + width) / 2 &&
                            y > (height - logoBitmap.getHeight()) / 2 && y < (logoBitmap.getHeight() + height) / 2 ) {
                        pixels[y * width + x] = logoBitmap.getPixel(x - (width - logoBitmap.getWidth()) / 2, y - (height - logoBitmap.getHeight()) / 2);
                    } else {
                        // Pixels are stored row-major, so (x, y) lands at index y*width + x, the
                        // layout createBitmap expects with stride width.
                        pixels[y * width + x] = bitMatrix.get(x, y) ? foreColorInt : backColorInt;
                    }
                }
            }
            return     Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) { e.printStackTrace(); return null;}
    }
}
