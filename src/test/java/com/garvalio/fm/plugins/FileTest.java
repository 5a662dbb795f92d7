/*
 * Covers the fm.file plugin: folder lookups, creating, reading and removing files, base64 and MD5,
 * splitting, zipping, moving and copying, image and video compression, and the file picker. Each
 * call runs through the Host under the method's name and returns the reply data once its status
 * matches, and error cases are checked by their reply messages. Media tests feed frames and
 * metadata through Robolectric's media shadows, and the picker test drives LFilePickerActivity by
 * hand and hands its result back to the host activity.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.plugins.file.library.LFilePickerActivity;
import com.garvalio.tower.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

    private Host host;
    private File dir;

    @Before
    public void start() {
        host = Host.start(Permission.STORAGE);
        dir = host.activity.getFilesDir();
    }

    /**
     * Takes the expected status: 1 for success or -1 for the error cases below; the two-argument
     * overload expects 1.
     */
    private Object call(String method, String args, int status) throws Exception {
        host.run("fm.file", method, args, method);
        JSONObject result = host.result(method);
        assertEquals(result.toString(), status, result.getInt("status"));
        return result.get("data");
    }

    private Object call(String method, String args) throws Exception {
        return call(method, args, 1);
    }

    /**
     * These helpers build JSON by string concatenation; the paths used in these tests contain no
     * characters that need escaping.
     */
    private static String path(File file) {
        return "{\"path\":\"" + file + "\"}";
    }

    private static String fromTo(Object from, Object to) {
        return "{\"from\":\"" + from + "\",\"to\":\"" + to + "\"}";
    }

    @Test
    public void folders() throws Exception {
        assertEquals("com.garvalio.tower", call("getPackageName", null));
        assertEquals(dir.getAbsolutePath(), call("getFilesDir", null));
        assertEquals(host.activity.getCacheDir().getAbsolutePath(), call("getCacheDir", null));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), call("getStorageDir", null));
    }

    @Test
    public void createInspectAndRemove() throws Exception {
        File folder = new File(dir, "a/b");
        // mkdirs creates both a and b in one call.
        assertEquals(true, call("mkdirs", path(folder)));
        assertEquals(true, call("isDirectory", path(folder)));
        File empty = new File(folder, "empty.txt");
        assertEquals(true, call("create", path(empty)));
        assertEquals(true, call("isFile", path(empty)));
        // Writing into a/c, which does not exist yet, creates that folder too; the text mixes
        // ASCII and Chinese to check the encoding round trip.
        assertEquals(true, call("write", "{\"path\":\"" + dir + "/a/c/note.pdf\",\"data\":\"hello 世界\"}"));
        assertEquals("hello 世界", call("read", "{\"path\":\"" + dir + "/a/c/note.pdf\"}"));
        // 12,000 characters, or 36,000 bytes in UTF-8; assertTrue is used so that a failure does
        // not print the whole text.
        String longText = "中文字符".repeat(3000);
        Files.write(new File(dir, "long.txt").toPath(), longText.getBytes("UTF-8"));
        assertTrue("read back unequal", longText.equals(call("read", path(new File(dir, "long.txt")))));

        JSONObject info = (JSONObject) call("info", path(new File(dir, "a")));
        // A folder's length is the total of its files: empty.txt adds nothing, so it equals the
        // byte length of note.pdf's text.
        assertEquals("hello 世界".getBytes().length, info.getLong("length"));
        assertEquals(true, info.getBoolean("isDirectory"));
        // a holds the folders b and c, and directory entries end with "/"; org.json escapes "/" as
        // "\/", hence the replace.
        JSONArray list = (JSONArray) call("list", path(new File(dir, "a")));
        assertEquals(2, list.length());
        assertTrue(list.toString().replace("\\/", "/").contains(folder + "/"));
        // fileList searches below dir and keeps only .pdf files, so long.txt is skipped and the
        // one match is a/c/note.pdf.
        JSONArray pdfs = (JSONArray) call("fileList", "{\"path\":\"" + dir + "\",\"filter\":[\"pdf\"]}");
        assertEquals("[\"" + dir + "/a/c/note.pdf\"]", pdfs.toString().replace("\\/", "/"));

        assertEquals(true, call("delete", path(empty)));
        assertEquals(false, call("exists", path(empty)));
        // rmdirs removes a folder that still holds b, c and note.pdf.
        assertEquals(true, call("rmdirs", path(new File(dir, "a"))));
        assertFalse(new File(dir, "a").exists());
    }

    @Test
    public void contentAndDigest() throws Exception {
        File file = new File(dir, "bytes.bin");
        Files.write(file.toPath(), new byte[]{0, 1, 2, (byte) 255});
        // The bytes 0, 1, 2, 255 encode to AAEC/w==; the == pads out the fourth byte, which is
        // left over after a 3-byte group.
        String base64 = (String) call("base64Encode", path(file));
        assertEquals("AAEC/w==", base64);
        // base64Decode returns a byte[] as its data rather than a string.
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, (byte[]) call("base64Decode", "{\"base64\":\"" + base64 + "\"}"));
        Files.write(file.toPath(), "abc".getBytes());
        // The expected value is the MD5 of "abc" in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", call("getMD5", path(file)));
    }

    @Test
    public void splitZipMoveAndCopy() throws Exception {
        File file = new File(dir, "data.txt");
        Files.write(file.toPath(), "0123456789".getBytes());
        // Ten bytes cut into 4-byte parts give 3 files, data_0 to data_2, holding 0123, 4567 and
        // 89.
        JSONObject split = (JSONObject) call("split", "{\"path\":\"" + file + "\",\"dest\":\"" + dir + "/parts\",\"length\":4}");
        assertEquals(3, split.getInt("count"));
        assertEquals("89", new String(Files.readAllBytes(new File(dir, "parts/data_2.txt").toPath())));
        assertEquals("dest not set", call("split", path(file), -1));

        File zip = new File(dir, "parts.zip");
        assertEquals(true, call("zip", "{\"from\":\"" + dir + "/parts\",\"to\":\"" + zip + "\",\"level\":5,\"comment\":\"fm\"}"));
        // Zipping a folder keeps the folder name as the root of its entries, so unzipping into out
        // yields out/parts/data_1.txt.
        assertEquals(true, call("unZip", fromTo(zip, dir + "/out")));
        assertEquals("4567", new String(Files.readAllBytes(new File(dir, "out/parts/data_1.txt").toPath())));

        // A destination ending in "/" is treated as a folder, so the copy keeps the name data.txt.
        assertEquals(true, call("copy", fromTo(file, dir + "/copies/")));
        assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, "copies/data.txt").toPath())));
        assertEquals(true, call("move", fromTo(file, dir + "/moved.txt")));
        assertFalse(file.exists());
        assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, "moved.txt").toPath())));
        // Copying a folder to a new path copies its contents there, which gives copies2/data.txt.
        assertEquals(true, call("copy", fromTo(dir + "/copies", dir + "/copies2")));
        assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, "copies2/data.txt").toPath())));
    }

    @Test
    public void unZipKeepsNamesAndStaysInsideItsFolder() throws Exception {
        // A Chinese file name must survive zip and unzip unchanged, here into a Chinese-named
        // target folder.
        Files.write(new File(dir, "数据.txt").toPath(), "x".getBytes());
        File zip = new File(dir, "names.zip");
        assertEquals(true, call("zip", fromTo(dir + "/数据.txt", zip)));
        assertEquals(true, call("unZip", fromTo(zip, dir + "/目录")));
        assertEquals("x", new String(Files.readAllBytes(new File(dir, "目录/数据.txt").toPath())));

        File bad = new File(dir, "bad.zip");
        // Written by hand because the entry name ../outside.txt points above whatever folder it is
        // unpacked into.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write('x');
        }
        // unZip must fail and must not create outside.txt beside the in folder.
        call("unZip", fromTo(bad, dir + "/in"), -1);
        assertFalse(new File(dir, "outside.txt").exists());
    }

    @Test
    public void missingFilesAreNotFound() throws Exception {
        File none = new File(dir, "none");
        // Both the single-path methods and the from/to methods below report "file not found" for a
        // missing source.
        for (String method : new String[]{"read", "getMD5", "info", "list", "base64Encode", "split"}) {
            assertEquals(method, "file not found", call(method, path(none), -1));
        }
        for (String method : new String[]{"zip", "unZip", "move", "copy"}) {
            assertEquals(method, "file not found", call(method, fromTo(none, dir + "/x"), -1));
        }
        // Waits, then requires host.has to be false for all four from/to names after their error
        // replies.
        Thread.sleep(300);
        assertFalse(host.has("zip") || host.has("unZip") || host.has("move") || host.has("copy"));
        assertEquals("no file!", call("zipVideo", fromTo(none, dir + "/x.mp4"), -1));
    }

    @Test
    public void aRefusedStoragePermissionIsDenied() throws Exception {
        // With storage denied, exists still answers directly, while read asks for permission; the
        // denial result fed to host.fragment() must end it with "permission denied".
        shadowOf(host.activity.getApplication()).denyPermissions(Permission.STORAGE);
        host.run("fm.file", "exists", path(dir), "exists");
        assertEquals(true, host.result("exists").get("data"));
        host.run("fm.file", "read", path(dir), "read");
        host.fragment().onRequestPermissionsResult(0x11, Permission.STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("permission denied", host.result("read").getString("data"));
    }

    @Test
    public void compressImageFitsTheSize() throws Exception {
        // A 2048 × 1440 source; with size 1 the output must be at most 1024 pixels wide and at
        // most 1024 × 1024 bytes long.
        Bitmap bitmap = Bitmap.createBitmap(2048, 1440, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        File from = new File(dir, "big.png");
        try (FileOutputStream out = new FileOutputStream(from)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File to = new File(dir, "small.jpg");
        // On success the reply is the absolute path of the new file.
        assertEquals(to.getAbsolutePath(), call("compressImage", "{\"path\":\"" + from + "\",\"newpath\":\"" + to + "\",\"size\":1}"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(to.getAbsolutePath(), options);
        assertTrue(options.outWidth <= 1024 && options.outWidth > 0);
        assertTrue(to.length() <= 1024 * 1024);

        File broken = new File(dir, "broken.jpg");
        new FileOutputStream(broken).close();
        // An empty file decodes to no bitmap, and compressImage reports that as "bitmap null".
        assertEquals("bitmap null", call("compressImage", path(broken), -1));
    }

    @Test
    public void zipVideoReencodesAtTheLevelsSizeAndBitRate() throws Exception {
        File source = new File(dir, "in.mp4");
        Files.write(source.toPath(), new byte[]{1});
        // frame holds width × height × 3/2 bytes, 1,382,400 here, and the track's data is two such
        // frames.
        int width = 720, height = 1280, frame = width * height * 3 / 2;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        byte[] frames = new byte[frame * 2];
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getAbsolutePath()), format, frames);
        ShadowMediaMetadataRetriever.addMetadata(source.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(source.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "4000000");
        // The shadow decoder copies its input to its output unchanged; the shadow encoder does the
        // same and records the MediaFormat it is configured with.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));
        List<MediaFormat> configured = new ArrayList<>();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frame, frame, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                configured.add(format);
            }
        }));

        File dest = new File(dir, "out.mp4");
        // Level 4 quarters the source: 720 × 1280 at 4,000,000 bit/s becomes 180 × 320 at
        // 1,000,000.
        assertEquals(dest.getAbsolutePath(), call("zipVideo", "{\"from\":\"" + source + "\",\"to\":\"" + dest + "\",\"level\":4}"));
        MediaFormat out = configured.get(0);
        assertEquals(180, out.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(320, out.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(1000000, out.getInteger(MediaFormat.KEY_BIT_RATE));
        // Because the encoder copies its input, the output file is two frames at the new size: 2 ×
        // 180 × 320 × 3/2 = 172,800 bytes.
        assertEquals(2 * 180 * 320 * 3 / 2, dest.length());

        File noVideo = new File(dir, "audio.mp4");
        Files.write(noVideo.toPath(), new byte[]{1});
        // A file with only an audio track, even though its metadata reports a video width, height
        // and bit rate, must fail with "video conversion error".
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(noVideo.getAbsolutePath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[4]);
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_BITRATE}) {
            ShadowMediaMetadataRetriever.addMetadata(noVideo.getAbsolutePath(), key, "1000");
        }
        assertEquals("video conversion error", call("zipVideo", fromTo(noVideo, dir + "/out2.mp4"), -1));
    }

    @Test
    public void pickReturnsTheTickedFiles() throws Exception {
        File root = new File(dir, "docs");
        assertTrue(new File(root, "sub").mkdirs());
        Files.write(new File(root, "a.pdf").toPath(), new byte[1]);
        Files.write(new File(root, "b.txt").toPath(), new byte[1]);
        Files.write(new File(root, "sub/c.pdf").toPath(), new byte[1]);
        // A count of 0 is sent to the picker as maxNum 9.
        host.run("fm.file", "pick", "{\"path\":\"" + root + "\",\"filter\":[\"pdf\"],\"count\":0}", "pick");
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(9, started.intent.getIntExtra("maxNum", 0));
        // The picker is built from the captured intent, since Robolectric only records the started
        // activity.
        LFilePickerActivity picker = Robolectric.buildActivity(LFilePickerActivity.class, started.intent).setup().get();
        ListView files = picker.findViewById(R.id.lv_files);
        // b.txt is filtered out, which leaves sub/ first and a.pdf second.
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("sub/", files.getAdapter().getItem(0));
        // Ticks a.pdf, opens sub/, ticks c.pdf, then goes back up to docs, where the list again
        // has two entries.
        shadowOf(files).performItemClick(1);
        shadowOf(files).performItemClick(0);
        assertEquals("c.pdf", files.getAdapter().getItem(0));
        shadowOf(files).performItemClick(0);
        picker.findViewById(R.id.btn_up).performClick();
        assertEquals(2, files.getAdapter().getCount());
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Delivers the picker's result to the host activity as if the picker had returned, which
        // completes the pick call with both ticked paths.
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        JSONArray paths = (JSONArray) host.result("pick").get("data");
        assertEquals("[\"" + root + "/a.pdf\",\"" + root + "/sub/c.pdf\"]", paths.toString().replace("\\/", "/"));
        // Started without an intent, the picker shows the external storage folder as its path.
        picker = Robolectric.buildActivity(LFilePickerActivity.class).setup().get();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), ((TextView) picker.findViewById(R.id.tv_path)).getText().toString());
    }
}
