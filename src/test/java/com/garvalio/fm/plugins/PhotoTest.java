/*
 * Drives the fm.photo plugin through a host activity. pickPhoto and capture start
 * ImageGridActivity for a result; the tests build that activity with Robolectric, act in it, and
 * hand its result back to the host with answer(). The scan tests reach the PhotoScannerView in the
 * activity's window, give its camera shadow a focus callback and a preview frame, then click views
 * of the scanner's parent layout. The remaining tests cover CropImage's save listener, a refused
 * camera permission, and the dialog and toast calls.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.plugins.photo.CropImage;
import com.garvalio.fm.plugins.photo.PhotoScannerView;
import com.garvalio.fm.plugins.photo.R;
import com.garvalio.fm.plugins.photo.imagepicker.ui.ImageGridActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private Host host;

    /**
     * Always writes JPEG data whatever the file's extension and creates missing parent folders, so
     * c.png below holds JPEG bytes under a .png name.
     */
    private static File image(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff808080);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private ImageGridActivity grid(ShadowActivity.IntentForResult started) {
        // Builds the picker from the exact intent the host started, so it sees the plugin's
        // extras, and setup brings it to the resumed state.
        return Robolectric.buildActivity(ImageGridActivity.class, started.intent).setup().get();
    }

    private void answer(ShadowActivity.IntentForResult started, Activity picker) {
        // Forwards the picker's result code and intent as the answer to the host's started intent,
        // which is what delivers the plugin's callback.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void pickPhotoAnswersTheChosenCroppedOrCancelled() throws Exception {
        host = Host.start(Permission.STORAGE);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File a = image(new File(dcim, "a.jpg"), 60, 40);
        File b = image(new File(dcim, "Camera/b.jpg"), 60, 40);
        image(new File(dcim, "c.png"), 60, 40);

        host.run("fm.photo", "pickPhoto", "{\"count\":2}", "pick");
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        ImageGridActivity picker = grid(started);
        GridView images = picker.findViewById(R.id.gv_images);
        // The grid shows four items for the three files written above.
        assertEquals(4, images.getAdapter().getCount());
        shadowOf(images).performItemClick(1);
        shadowOf(images).performItemClick(2);
        // Three items are clicked with a count of 2, and only the first two returned paths are
        // checked, b before a.
        shadowOf(images).performItemClick(3);
        picker.findViewById(R.id.btn_ok).performClick();
        answer(started, picker);
        // The callback id passed to run, here pick, is the key that result() reads back.
        JSONArray paths = (JSONArray) host.result("pick").get("data");
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), Arrays.asList(paths.getString(0), paths.getString(1)));

        String path = host.activity.getFilesDir() + "/pick.jpg";
        // With isCrop and a path, the crop is saved beside that path with a _crop suffix, so
        // pick.jpg becomes pick_crop.jpg, sized to cropWidth by cropHeight.
        host.run("fm.photo", "pickPhoto", "{\"count\":1,\"isCrop\":true,\"path\":\"" + path + "\",\"cropWidth\":20,\"cropHeight\":30}", "crop");
        started = shadowOf(host.activity).getNextStartedActivityForResult();
        picker = grid(started);
        // With a count of 1, one item click is enough; no ok button press comes before the answer.
        shadowOf((GridView) picker.findViewById(R.id.gv_images)).performItemClick(1);
        answer(started, picker);
        String cropped = ((JSONArray) host.result("crop").get("data")).getString(0);
        assertEquals(host.activity.getFilesDir() + "/pick_crop.jpg", cropped);
        Bitmap crop = BitmapFactory.decodeFile(cropped);
        assertEquals(20, crop.getWidth());
        assertEquals(30, crop.getHeight());
        // Back-dating the first crop by 60000 ms and checking that time afterwards shows the crop
        // without a path went to another file and left this one untouched.
        long first = new File(cropped).lastModified();
        new File(cropped).setLastModified(first - 60000);
        host.run("fm.photo", "pickPhoto", "{\"count\":1,\"isCrop\":true}", "crop");
        started = shadowOf(host.activity).getNextStartedActivityForResult();
        picker = grid(started);
        shadowOf((GridView) picker.findViewById(R.id.gv_images)).performItemClick(1);
        answer(started, picker);
        assertFalse(cropped.equals(((JSONArray) host.result("crop").get("data")).getString(0)));
        assertEquals(first - 60000, new File(cropped).lastModified());

        host.run("fm.photo", "pickPhoto", "{}", "cancel");
        started = shadowOf(host.activity).getNextStartedActivityForResult();
        picker = grid(started);
        // Backing out of the picker answers the string cancelPick.
        picker.onBackPressed();
        answer(started, picker);
        assertEquals("cancelPick", host.result("cancel").getString("data"));
    }

    @Test
    public void captureAnswersTheTakenPhotoOrCancelled() throws Exception {
        host = Host.start(Permission.STORAGE);
        File path = new File(host.activity.getFilesDir(), "cap.jpg");
        host.run("fm.photo", "capture", "{\"path\":\"" + path + "\"}", "cap");
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        ImageGridActivity picker = grid(started);
        // For capture, the picker starts the camera intent itself instead of waiting for a grid
        // choice.
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test writes the photo at the requested path before returning RESULT_OK, since the
        // plugin answers with that path.
        image(path, 50, 50);
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        answer(started, picker);
        assertEquals(path.getPath(), host.result("cap").getString("data"));

        host.run("fm.photo", "capture", "{\"path\":\"" + path + "\"}", "cancel");
        started = shadowOf(host.activity).getNextStartedActivityForResult();
        picker = grid(started);
        camera = shadowOf(picker).getNextStartedActivityForResult();
        // A cancelled camera result answers cancelCapture.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        answer(started, picker);
        assertEquals("cancelCapture", host.result("cancel").getString("data"));
    }

    private PhotoScannerView scanner() {
        return WebTest.find(host.activity.getWindow().getDecorView(), PhotoScannerView.class);
    }

    @Test
    public void theScannerTakesAPhotoAndShowsTheList() throws Exception {
        host = Host.start(Permission.STORAGE, Permission.CAMERA);
        File photo = new File(host.activity.getFilesDir(), "scan/photo.jpg");
        host.run("fm.photo", "scan", "{\"path\":\"" + photo + "\"}", "scan");
        // The scanner's camera is private, so reflection exposes it to reach its Robolectric
        // shadow.
        Field field = PhotoScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner());
        Camera.Parameters parameters = camera.getParameters();
        // A 64 × 48 preview matches the frame built below: 64 × 48 × 3 / 2 = 4608 bytes, one and a
        // half bytes per pixel.
        parameters.setPreviewSize(64, 48);
        camera.setParameters(parameters);
        // A successful focus followed by a preview frame produces the saved photo; the result
        // comes later, so until() polls for it.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        byte[] frame = new byte[64 * 48 * 3 / 2];
        Arrays.fill(frame, (byte) 120);
        shadowOf(camera).invokePreviewCallback(frame);
        WebTest.until(() -> host.has("scan"));
        assertEquals(photo.getPath(), ((JSONArray) host.result("scan").get("data")).getString(0));
        // The saved photo is 48 wide, the preview's height rather than its 64 width.
        assertEquals(48, BitmapFactory.decodeFile(photo.getPath()).getWidth());

        View layout = (View) scanner().getParent();
        // Tapping rl_scan sends scanClick with an empty string, shows the preview image and leaves
        // the scanner closed.
        layout.findViewById(R.id.rl_scan).performClick();
        assertEquals("", host.await("scanClick"));
        assertEquals(View.VISIBLE, layout.findViewById(R.id.imagh_preview).getVisibility());
        assertFalse(scanner().isOpen());
        layout.findViewById(R.id.image_back).performClick();
        assertEquals("", host.await("back"));

        // setListViewData shows the list panel, puts data in the result text and fills the list
        // from listData.
        host.run("fm.photo", "setListViewData", "{\"listData\":[{\"string\":\"甲\"},{\"string\":\"乙\"}],\"data\":\"结果\",\"imagePath\":\"" + photo + "\"}", null);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.rl_list).getVisibility());
        assertEquals("结果", ((TextView) layout.findViewById(R.id.text_result)).getText().toString());
        ListView list = layout.findViewById(R.id.scan_listview);
        // Clicking position 1 sends that entry's string, 乙, as itemClick.
        shadowOf(list).performItemClick(1);
        assertEquals("乙", host.await("itemClick"));
        // Key code 520 through Model.onKeyDown sends reScan and reopens the scanner, and 514 sends
        // scanClick; idling lets the posted handling run.
        Model.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, 520));
        Host.idle();
        assertEquals("", host.await("reScan"));
        assertTrue(scanner().isOpen());
        Model.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, 514));
        Host.idle();
        assertEquals("", host.await("scanClick"));

        host.run("fm.photo", "rescan", null, null);
        assertTrue(scanner().isOpen());
        layout.findViewById(R.id.tv_rescan).performClick();
        assertEquals("", host.await("reScan"));
        // Keeps a reference to the view, because closeScan removes it from the window and
        // scanner() then returns null.
        PhotoScannerView closed = scanner();
        host.run("fm.photo", "closeScan", null, null);
        assertNull(scanner());
        // A pause and resume cycle leaves the removed scanner closed.
        host.controller.pause().resume();
        Host.idle();
        assertFalse(closed.isOpen());
        // The layout found earlier still accepts setListViewData after the scanner is closed.
        host.run("fm.photo", "setListViewData", "{\"data\":\"after\"}", null);
        assertEquals("after", ((TextView) layout.findViewById(R.id.text_result)).getText().toString());
    }

    @Test
    public void aCropThatFailsIsASaveErrorAndTheNextSaveRuns() throws Exception {
        host = Host.start(Permission.STORAGE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        List<String> saved = new ArrayList<>();
        // The listener records save outcomes in the order they arrive, so the final string shows
        // both the order and the count.
        CropImage crop = CropImage.getInstance();
        crop.setOnBitmapSaveCompleteListener(new CropImage.OnBitmapSaveCompleteListener() {
            @Override
            public void onBitmapSaveSuccess(File file) {
                saved.add("saved");
            }

            @Override
            public void onBitmapSaveError(File file) {
                saved.add("error");
            }
        });
        String path = new File(host.activity.getFilesDir(), "crop.jpg").getPath();
        // A crop width of 0 makes this save report an error, and the next save with 20 × 30 still
        // succeeds, so one failure does not stop later saves.
        crop.saveBitmapToFile(jpeg.toByteArray(), path, 0, 30, host.activity);
        // Saves report back asynchronously, so each is awaited before the next call.
        WebTest.until(() -> saved.size() == 1);
        crop.saveBitmapToFile(jpeg.toByteArray(), path, 20, 30, host.activity);
        WebTest.until(() -> saved.size() == 2);
        assertEquals("[error, saved]", saved.toString());
    }

    @Test
    public void aRefusedCameraIsDenied() throws Exception {
        host = Host.start(Permission.STORAGE);
        host.run("fm.photo", "scan", "{}", "scan");
        // Only storage was granted, so scan asks for the camera; the test calls the host
        // fragment's result handler directly with a denial.
        host.fragment().onRequestPermissionsResult(16, Permission.CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("permission denied", host.result("scan").getString("data"));
    }

    @Test
    public void dialogAndInfo() throws Exception {
        host = Host.start(Permission.STORAGE);
        host.run("fm.photo", "showDialog", "{\"title\":\"加载中\"}", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title is read from the first TextView found in its window.
        assertEquals("加载中", WebTest.find(dialog.getWindow().getDecorView(), TextView.class).getText().toString());
        host.run("fm.photo", "dismissDialog", null, null);
        assertFalse(dialog.isShowing());

        host.run("fm.photo", "showInfo", "{\"title\":\"你好\"}", null);
        host.run("fm.photo", "showInfo", "{\"title\":\"你好\"}", null);
        // Two identical showInfo calls produce one toast, and a different title then does show.
        assertEquals(1, ShadowToast.shownToastCount());
        host.run("fm.photo", "showInfo", "{\"title\":\"再见\"}", null);
        assertEquals("再见", ShadowToast.getTextOfLatestToast());
    }
}
