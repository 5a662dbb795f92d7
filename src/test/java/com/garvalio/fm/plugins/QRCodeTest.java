/*
 * Drives the fm.qrcode plugin through Host under Robolectric. It encodes text to a base64 JPEG or
 * to a file and decodes it back with ZXing. It also opens the camera scanner, feeds it a synthetic
 * preview frame and checks the scan result, flash, resize, lifecycle handling and permission
 * refusal. Each test starts its own Host with the permissions it needs. Scanner tests read the
 * ScannerView's private camera field by reflection so they can drive Robolectric's shadow camera.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.plugins.qrcode.ScannerView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    private Host host;

    /**
     * Decodes a bitmap without using the plugin. Its ARGB pixels are copied row by row (stride
     * equals width) into a luminance source, binarized and run through the QR reader, so an image
     * without a readable code throws instead of returning text.
     */
    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Uses the method name itself as the callback key, so the result is read back under that same
     * key.
     */
    private JSONObject call(String method, String args) {
        host.run("fm.qrcode", method, args, method);
        return host.result(method);
    }

    @Test
    public void toStringToFileAndFromFile() throws Exception {
        host = Host.start(Permission.STORAGE);
        // The mixed ASCII and non-ASCII content checks that multibyte text survives encoding, JPEG
        // compression and the base64 round trip.
        String base64 = call("toString", "{\"content\":\"fm 你好\",\"width\":240,\"height\":240,\"foreColor\":\"#112233\"}").getString("data");
        byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
        assertEquals("fm 你好", read(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));

        File file = new File(host.activity.getFilesDir(), "code.jpg");
        String args = "{\"content\":\"https://127.0.0.1/x\",\"path\":\"" + file + "\"}";
        // The test expects true for the first write to this path and false for the second, once
        // the file already exists.
        assertEquals(true, call("toFile", args).get("data"));
        assertEquals(false, call("toFile", args).get("data"));
        assertEquals("https://127.0.0.1/x", call("fromFile", "{\"path\":\"" + file + "\"}").getString("data"));

        // A plain white PNG holds no QR code, so fromFile is expected to answer with status -1
        // rather than text.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File none = new File(host.activity.getFilesDir(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(none)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(-1, call("fromFile", "{\"path\":\"" + none + "\"}").getInt("status"));
    }

    /**
     * Searches the whole decor view; returns null once the scanner has been taken off screen.
     */
    private ScannerView scanner() {
        return WebTest.find(host.activity.getWindow().getDecorView(), ScannerView.class);
    }

    /**
     * The camera is a private ScannerView field read by reflection, so renaming it breaks this
     * with NoSuchFieldException, and calling this with no scanner on screen fails because there is
     * no instance to read from.
     */
    private Camera camera() throws Exception {
        Field field = ScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner());
    }

    // A preview frame (NV21) holding a QR code of the text.
    private void showCode(String text) throws Exception {
        // The code image comes from the plugin's own toString at 200x200, so a scan only succeeds
        // if encoding and scanning agree.
        host.run("fm.qrcode", "toString", "{\"content\":\"" + text + "\",\"width\":200,\"height\":200}", "code");
        byte[] jpeg = Base64.decode(host.result("code").getString("data"), Base64.NO_WRAP);
        Bitmap code = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int w = 320, h = 240;
        // NV21 stores a full-size Y plane of w*h bytes followed by interleaved V/U at quarter
        // resolution, so 320*240 gives 76800 + 38400 = 115200 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The code sits at offset (60,20): 60+200+60 fills the 320 width and 20+200+20
                // fills the 240 height; every pixel outside it gets luma 255.
                int cx = x - 60, cy = y - 20;
                boolean inside = cx >= 0 && cy >= 0 && cx < 200 && cy < 200;
                // The code pixel's red channel is taken as the luma value; the byte cast keeps the
                // low 8 bits, which NV21 reads as unsigned.
                frame[y * w + x] = (byte) (inside ? Color.red(code.getPixel(cx, cy)) : 255);
            }
        }
        // Chroma bytes of 128 carry no colour, so the frame is pure greyscale.
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        Camera camera = camera();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to the frame's 320x240 before delivery, so the parameters
        // describe the byte layout of the frame handed over.
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        // Robolectric hands the frame to the preview callback the scanner registered, on the test
        // thread.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void fromCameraScansAndStops() throws Exception {
        host = Host.start(Permission.CAMERA, Permission.STORAGE);
        // The text argument is expected to appear in the layout's R.id.text view, next to the
        // ScannerView.
        host.run("fm.qrcode", "fromCamera", "{\"x\":0,\"y\":0,\"width\":400,\"height\":600,\"text\":\"扫一扫\"}", "scan");
        View layout = (View) scanner().getParent();
        assertEquals("扫一扫", ((TextView) layout.findViewById(com.garvalio.tower.R.id.text)).getText().toString());
        assertEquals("true", host.run("fm.qrcode", "isOpen", null, null));
        assertTrue(shadowOf(camera()).isPreviewing());
        // With default settings, one decoded frame is expected to deliver the text to the scan
        // callback and take the scanner view away.
        showCode("hello scanner");
        assertEquals("hello scanner", host.result("scan").getString("data"));
        assertNull(scanner());
        assertEquals("false", host.run("fm.qrcode", "isOpen", null, null));
    }

    @Test
    public void aPausedScannerFlashResizeAndActivityLifecycle() throws Exception {
        host = Host.start(Permission.CAMERA, Permission.STORAGE);
        // autoStop false keeps the scanner view on screen after a successful scan.
        host.run("fm.qrcode", "fromCamera", "{\"width\":400,\"height\":600,\"autoStop\":false}", "scan");
        host.run("fm.qrcode", "flashTorch", null, null);
        assertEquals("true", host.run("fm.qrcode", "isFlashOn", null, null));
        host.run("fm.qrcode", "flashOff", null, null);
        assertEquals("false", host.run("fm.qrcode", "isFlashOn", null, null));

        host.run("fm.qrcode", "resize", "{\"x\":10,\"y\":30,\"width\":200,\"height\":300}", null);
        View layout = (View) scanner().getParent();
        // After resizing to width 200, the layout's y is 30 and the rect view is 120 wide.
        assertEquals(30f, layout.getY(), 0);
        assertEquals(120, layout.findViewById(com.garvalio.tower.R.id.rect).getLayoutParams().width);

        showCode("paused");
        assertEquals("paused", host.result("scan").getString("data"));
        // The view stays, but isOpen now reports false, so a successful scan leaves the scanner
        // paused rather than removed.
        assertNotNull(scanner());
        assertEquals("false", host.run("fm.qrcode", "isOpen", null, null));

        // Pausing and resuming the activity reopens the scanner (isOpen true), and a second pause
        // closes it again.
        host.controller.pause();
        Host.idle();
        host.controller.resume();
        Host.idle();
        assertEquals("true", host.run("fm.qrcode", "isOpen", null, null));
        host.controller.pause();
        Host.idle();
        assertEquals("false", host.run("fm.qrcode", "isOpen", null, null));

        // stop removes the scanner view altogether.
        host.run("fm.qrcode", "stop", null, null);
        assertNull(scanner());
    }

    @Test
    public void aRefusedCameraIsDenied() throws Exception {
        // Without a granted camera permission, fromCamera must ask for it, and the test answers
        // the request itself.
        host = Host.start();
        host.run("fm.qrcode", "fromCamera", "{}", "scan");
        // The refusal is delivered with request code 0x10 for the CAMERA permission set and is
        // expected to reach the scan callback as "permission denied".
        host.fragment().onRequestPermissionsResult(0x10, Permission.CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("permission denied", host.result("scan").getString("data"));
    }
}
