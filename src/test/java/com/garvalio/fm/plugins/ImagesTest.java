/*
 * Tests the fm.images plugin's rotate, scale, compress, drawing and EXIF methods on small bitmaps
 * stored as files. The image helper writes a solid-colour PNG of the given size and returns its
 * absolute path, and call returns the reply data after asserting status 1, so the error test reads
 * results directly through the host.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Permission;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    private Host host;
    private File dir;

    @Before
    public void start() throws Exception {
        host = Host.start(Permission.STORAGE);
        dir = host.activity.getFilesDir();
    }

    /**
     * PNG is lossless, so the pixel checks below can compare against Color constants exactly.
     */
    private String image(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private Object call(String method, String args) throws Exception {
        host.run("fm.images", method, args, method);
        JSONObject result = host.result(method);
        assertEquals(result.toString(), 1, result.getInt("status"));
        return result.get("data");
    }

    @Test
    public void rotateScaleAndCompress() throws Exception {
        String from = image("a.png", 40, 20, Color.RED);
        String rotated = dir + "/out/rotated.png";
        // A 90° turn swaps the 40 × 20 sides to 20 × 40, the missing out folder is created for the
        // target, and the reply is the target path.
        assertEquals(rotated, call("rotate", "{\"from\":\"" + from + "\",\"to\":\"" + rotated + "\",\"angle\":90}"));
        Bitmap bitmap = BitmapFactory.decodeFile(rotated);
        assertEquals(20, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());

        call("scale", "{\"from\":\"" + from + "\",\"to\":\"" + dir + "/s.png\",\"width\":10,\"height\":5}");
        assertEquals(10, BitmapFactory.decodeFile(dir + "/s.png").getWidth());
        // ratio 0.5 halves the size, so the height of 20 becomes 10.
        call("scale", "{\"from\":\"" + from + "\",\"to\":\"" + dir + "/r.png\",\"ratio\":0.5}");
        assertEquals(10, BitmapFactory.decodeFile(dir + "/r.png").getHeight());
        // ratio 1 and a rotate with no angle both leave the width at 40; the rotate overwrites
        // same.png from the source.
        call("scale", "{\"from\":\"" + from + "\",\"to\":\"" + dir + "/same.png\",\"ratio\":1}");
        call("rotate", "{\"from\":\"" + from + "\",\"to\":\"" + dir + "/same.png\"}");
        assertEquals(40, BitmapFactory.decodeFile(dir + "/same.png").getWidth());

        call("compress", "{\"from\":\"" + from + "\",\"to\":\"" + dir + "/c.png\",\"level\":0.5}");
        assertEquals(40, BitmapFactory.decodeFile(dir + "/c.png").getWidth());
        // A patterned image gives the quality level detail to act on; channels stay within 0 to
        // 255, the largest being 119 × 2 = 238 and 79 × 3 = 237.
        Bitmap noise = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 80; y++) {
                noise.setPixel(x, y, Color.rgb(x * 2, y * 3, (x * y) % 256));
            }
        }
        try (FileOutputStream out = new FileOutputStream(dir + "/n.png")) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call("compress", "{\"from\":\"" + dir + "/n.png\",\"to\":\"" + dir + "/low.jpg\",\"level\":0.2}");
        call("compress", "{\"from\":\"" + dir + "/n.png\",\"to\":\"" + dir + "/high.jpg\",\"level\":0.9}");
        assertTrue(new File(dir, "low.jpg").length() < new File(dir, "high.jpg").length());
    }

    @Test
    public void drawTextAndImage() throws Exception {
        String from = image("bg.png", 40, 40, Color.WHITE);
        String stamp = image("stamp.png", 4, 4, Color.BLUE);
        // The 4 × 4 stamp is stretched to 8 × 8 at (10, 10), covering pixels 10 to 17, so (17, 17)
        // is blue while (19, 19) and (5, 5) stay white.
        call("drawImage", "{\"from\":\"" + from + "\",\"imagePath\":\"" + stamp + "\",\"to\":\"" + dir + "/d.png\",\"x\":10,\"y\":10,\"width\":8,\"height\":8}");
        Bitmap drawn = BitmapFactory.decodeFile(dir + "/d.png");
        assertEquals(Color.BLUE, drawn.getPixel(17, 17));
        assertEquals(Color.WHITE, drawn.getPixel(19, 19));
        assertEquals(Color.WHITE, drawn.getPixel(5, 5));

        // Size-30 text at y 30 must mark some part of the 40 × 40 image; the scan stops at the
        // first pixel that is not white.
        call("drawText", "{\"from\":\"" + from + "\",\"to\":\"" + dir + "/t.png\",\"text\":\"WWW\",\"textSize\":30,\"textColor\":\"#000000\",\"x\":0,\"y\":30}");
        Bitmap text = BitmapFactory.decodeFile(dir + "/t.png");
        boolean dark = false;
        for (int x = 0; x < 40 && !dark; x++) {
            for (int y = 0; y < 40 && !dark; y++) {
                dark = text.getPixel(x, y) != Color.WHITE;
            }
        }
        assertTrue(dark);
    }

    @Test
    public void setAndGetExif() throws Exception {
        String from = image("e.png", 30, 10, Color.GREEN);
        String to = dir + "/e.jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(from);
        // The PNG is re-encoded as JPEG before EXIF tags are set on it.
        try (FileOutputStream out = new FileOutputStream(to)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // set writes a comment with Chinese text and orientation 6; get must return both as
        // strings, along with the file's length in bytes.
        call("set", "{\"from\":\"" + to + "\",\"comment\":\"你好 fm\",\"orientation\":\"6\"}");
        JSONObject info = (JSONObject) call("get", "{\"path\":\"" + to + "\"}");
        assertEquals("你好 fm", info.getString("comment"));
        assertEquals("6", info.getString("orientation"));
        assertEquals(new File(to).length(), info.getLong("length"));

        // A comment written directly with ExifInterface must also be read back by get.
        ExifInterface exif = new ExifInterface(to);
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "plain text!");
        exif.saveAttributes();
        assertEquals("plain text!", ((JSONObject) call("get", "{\"path\":\"" + to + "\"}")).getString("comment"));
    }

    @Test
    public void aMissingFileWritesNothing() throws Exception {
        String to = dir + "/never.png";
        for (String method : new String[]{"rotate", "compress", "scale", "drawText", "drawImage", "get", "set"}) {
            // Both from and path are given, so each method points at the missing file whichever
            // key it reads; none of them may create to.
            host.run("fm.images", method, "{\"from\":\"" + dir + "/none.png\",\"path\":\"" + dir + "/none.png\",\"to\":\"" + to + "\"}", method);
            assertEquals(method, "file not found", host.result(method).getString("data"));
        }
        assertFalse(new File(to).exists());
        String broken = dir + "/broken.png";
        new FileOutputStream(broken).close();
        // An empty file exists but cannot be decoded, so compress reports "image decode error"
        // rather than "file not found".
        host.run("fm.images", "compress", "{\"from\":\"" + broken + "\"}", "compress");
        JSONObject result = host.result("compress");
        assertNotEquals(1, result.getInt("status"));
        assertEquals("image decode error", result.getString("data"));
    }
}
