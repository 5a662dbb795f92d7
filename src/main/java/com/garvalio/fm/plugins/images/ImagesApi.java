/*
 * Exposes image operations as a plugin: rotate, compress, scale, overlay text, overlay another
 * image, and read or write EXIF metadata. Every operation follows the same order: it asks for
 * storage permission, and only after the permission is granted does it run the work in an async
 * block. That block checks that the source path exists, decodes it, transforms it, writes the
 * result to "to" and reports that path through the response. Because "to" defaults to the source
 * path, an operation without "to" overwrites its input. The private helpers writeBitmap,
 * createFile and exist hold the shared file handling.
 */
package com.garvalio.fm.plugins.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Stateless apart from what PluginBase holds, because each operation keeps its data in locals
 * captured by its callbacks.
 */
public final class ImagesApi extends PluginBase {
    @Override
    public String name() {
        return "fm.images";
    }

    /**
     * Rotates the image by "angle" degrees around its centre. createBitmap enlarges the output to
     * the rotated bounding box, so a 400x300 image turned 90 degrees is written as 300x400.
     */
    private void rotate(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // Read inside the async block, so no file work starts before the
                        // permission callback has granted access.
                        String from = request.getString("from", "");
                        if (!exist(from)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }
                        Bitmap srcImg = BitmapFactory.decodeFile(from);
                        if (srcImg != null) {
                            Matrix matrix = new Matrix();
                            int srcWidth = srcImg.getWidth();
                            int srcHeight = srcImg.getHeight();
                            // The pivot is the centre: for 400x300 it is (200, 150). An absent
                            // "angle" gives 0, which makes an identity rotation.
                            matrix.setRotate(request.getFloat("angle", 0.0F), srcWidth / 2.0F, srcHeight / 2.0F);
                            Bitmap destImg = Bitmap.createBitmap(srcImg, 0, 0, srcWidth, srcHeight, matrix, false);
                            if (destImg != srcImg) srcImg.recycle();// 角度为 0 时 createBitmap 返回原图
                            // Resolved only after decoding, so a missing or unreadable source
                            // reports an error before any output file is created.
                            String to = request.getString("to", from);
                            if (destImg != null && createFile(to)) {
                                writeBitmap(destImg, 100, to);
                                response.onSuccess(to);
                                return;
                            }
                        }
                        response.onError("image decode error");
                    }
                }, response);
            }
        });
    }

    /**
     * Re-encodes the image unchanged in size. Only the quality level varies, and it comes from
     * "level" given as a fraction.
     */
    private void compress(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String from = request.getString("from", "");
                        if (!exist(from)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }
                        Bitmap srcImg = BitmapFactory.decodeFile(from);
                        String to = request.getString("to", from);
                        if (srcImg != null && createFile(to)) {
                            // The fraction is scaled and truncated: the default 0.75 gives 75, and
                            // 0.999 gives 99. A level above 1.0 goes past 100, which
                            // Bitmap.compress rejects. PNG output ignores the level entirely.
                            int level = (int) (request.getFloat("level", 0.75F) * 100);
                            writeBitmap(srcImg, level, to);
                            response.onSuccess(to);
                            return;
                        }
                        response.onError("image decode error");
                    }
                }, response);
            }
        });
    }

    /**
     * Resizes the image either by one uniform "ratio" or to an exact "width" and "height".
     */
    private void scale(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String from = request.getString("from", "");
                        if (!exist(from)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }
                        Bitmap srcImg = BitmapFactory.decodeFile(from);
                        String to = request.getString("to", from);
                        if (srcImg != null && createFile(to)) {
                            Matrix matrix = new Matrix();
                            // "ratio" wins whenever it is present, even if width and height are
                            // also given. If neither form is present, the matrix stays identity
                            // and the size is unchanged.
                            if (request.has("ratio")) {
                                float ratio = request.getFloat("ratio", 1.0F);
                                matrix.setScale(ratio, ratio);
                            } else if (request.has("width") && request.has("height")) {
                                int w = request.getInt("width", srcImg.getWidth());
                                int h = request.getInt("height", srcImg.getHeight());
                                // The factors are computed per axis, so the aspect ratio can
                                // change. For example, 400x300 scaled to 200x100 gives factors of
                                // 0.5 and about 0.333.
                                matrix.setScale((float) w / srcImg.getWidth(), (float) h / srcImg.getHeight());
                            }
                            Bitmap destImg = Bitmap.createBitmap(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), matrix, false);
                            if (destImg != srcImg) srcImg.recycle();// 比例为 1 时 createBitmap 返回原图
                            if (destImg != null) {
                                writeBitmap(destImg, 100, to);
                                response.onSuccess(to);
                                return;
                            }
                        }
                        response.onError("image decode error");
                    }
                }, response);
            }
        });
    }

    /**
     * Draws one line of text onto a copy of the image at (x, y).
     */
    private void drawText(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String from = request.getString("from", "");
                        if (!exist(from)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }
                        Bitmap srcImg = BitmapFactory.decodeFile(from);
                        String to = request.getString("to", from);
                        if (srcImg != null && createFile(to)) {
                            String text = request.getString("text", "");
                            float textSize = request.getFloat("textSize", 16.0F);
                            String textColor = request.getString("textColor", "#000000");
                            int x = request.getInt("x", 0);
                            int y = request.getInt("y", 0);
                            // Draws onto a new mutable ARGB_8888 bitmap because a decoded bitmap
                            // may be immutable. The source is painted first so that the text lands
                            // on top of it.
                            Bitmap destImg = Bitmap.createBitmap(srcImg.getWidth(), srcImg.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(destImg);
                            canvas.drawBitmap(srcImg, 0.0F, 0.0F, null);
                            Paint paint = new Paint();
                            // parseColor accepts forms like "#RRGGBB" or "#AARRGGBB". An
                            // unparseable colour throws IllegalArgumentException out of run.
                            paint.setColor(Color.parseColor(textColor));
                            paint.setTextSize(textSize);
                            // y is the text baseline, not its top. With the default y of 0, most
                            // glyphs fall above the image and are clipped.
                            canvas.drawText(text, x, y, paint);
                            srcImg.recycle();
                            writeBitmap(destImg, 100, to);
                            response.onSuccess(to);
                            return;
                        }
                        response.onError("image decode error");
                    }
                }, response);
            }
        });
    }

    /**
     * Overlays the image at "imagePath" onto "from". The overlay can be scaled to "width" x
     * "height" and faded by "alpha".
     */
    private void drawImage(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String from = request.getString("from", "");
                        String imagePath = request.getString("imagePath", "");
                        // Both files are checked before either is decoded, so a missing overlay
                        // fails without touching the source.
                        if (!exist(from) || !exist(imagePath)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }
                        Bitmap srcImg = BitmapFactory.decodeFile(from);
                        Bitmap image = BitmapFactory.decodeFile(imagePath);
                        String to = request.getString("to", from);
                        if (srcImg != null && image != null && createFile(to)) {
                            float alpha = request.getFloat("alpha", 1.0F);
                            int x = request.getInt("x", 0);
                            int y = request.getInt("y", 0);
                            int width = request.getInt("width", image.getWidth());
                            int height = request.getInt("height", image.getHeight());
                            // Uses the same mutable-copy approach as drawText. The output keeps
                            // the base image's size, so any part of the overlay outside it is
                            // clipped.
                            Bitmap destImg = Bitmap.createBitmap(srcImg.getWidth(), srcImg.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(destImg);
                            canvas.drawBitmap(srcImg, 0.0F, 0.0F, null);
                            Paint paint = new Paint();
                            // alpha is a fraction mapped to 0 to 255 and truncated: 1.0 gives 255
                            // and 0.5 gives 127.
                            paint.setAlpha((int) (alpha * 255.0F));
                            // Rect takes right/bottom edges, so offset the size by the position
                            canvas.drawBitmap(image, null, new Rect(x, y, x + width, y + height), paint);
                            srcImg.recycle();
                            image.recycle();
                            writeBitmap(destImg, 100, to);
                            response.onSuccess(to);
                            return;
                        }
                        response.onError("image decode error");
                    }
                }, response);
            }
        });
    }

    /**
     * Returns file times, file size and selected EXIF fields for "path" as a JSON object. It
     * decodes no pixels.
     */
    private void get(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        if (!exist(path)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }
                        File file = new File(path);
                        ExifInterface exif = new ExifInterface(path);
                        // This pattern matches the EXIF date-time layout, e.g. "2020:01:02
                        // 03:04:05". The parsed result is interpreted in the device's default time
                        // zone.
                        DateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.CHINA);
                        float[] latLong = new float[2];
                        boolean hasLatLong = exif.getLatLong(latLong);
                        // The modification time is the fallback for "create" whenever the image
                        // has no EXIF date-time. A date-time that does not match the pattern
                        // throws ParseException out of run.
                        long create, modify = file.lastModified();
                        if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                            create = format.parse(exif.getAttribute(ExifInterface.TAG_DATETIME)).getTime();
                        } else {
                            create = modify;
                        }
                        String comment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                        byte[] bytes;
                        try {
                            // A null comment becomes "", which decodes to an empty array and
                            // yields an empty string. The catch branch can therefore only run when
                            // a comment exists, so getBytes there never sees null.
                            bytes = Base64.decode(comment == null ? "" : comment, Base64.NO_WRAP);
                        } catch (IllegalArgumentException e) {// 其他应用写的纯文本注释
                            bytes = comment.getBytes();
                        }
                        // Width, height and orientation are returned as the raw EXIF strings or
                        // null. Latitude and longitude are null together unless getLatLong
                        // succeeded.
                        response.onSuccess(getJSONObject(
                                new String[] {"create", "modify", "length", "width", "height",
                                        "orientation", "comment", "latitude", "longitude"},
                                new Object[] {create, file.lastModified(), file.length(),
                                        exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH),
                                        exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH),
                                        exif.getAttribute(ExifInterface.TAG_ORIENTATION),
                                        new String(bytes),
                                        hasLatLong ? latLong[0] : null, hasLatLong ? latLong[1] : null}
                        ));
                    }
                }, response);
            }
        });
    }

    /**
     * Writes orientation, comment and GPS tags into the EXIF data of "to". When "to" is given, it
     * first copies the decoded source there.
     */
    private void set(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String from = request.getString("from", "");
                        if (!exist(from)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }
                        Bitmap srcImg = BitmapFactory.decodeFile(from);
                        String to = request.getString("to", from);
                        // Without "to", nothing is re-encoded and the tags are written into the
                        // source file in place. Note that writeBitmap recycles srcImg after
                        // writing it.
                        if (request.has("to") && createFile(to)) {
                            writeBitmap(srcImg, 100, to);
                        }
                        String comment = request.getString("comment", "");
                        // The comment is always replaced, with an empty string when the request
                        // has none. It is stored as NO_WRAP Base64, which the get operation
                        // decodes back.
                        String encodedComment = Base64.encodeToString(comment.getBytes(), Base64.NO_WRAP);
                        ExifInterface exif = new ExifInterface(to);
                        // Defaulting to the existing attribute keeps the orientation unchanged
                        // when the request omits it.
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, request.getString("orientation", exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
                        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, encodedComment);
                        // The coordinate strings are stored exactly as given, with no conversion.
                        // Omitted values keep their current tag values.
                        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, request.getString("latitude", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
                        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, request.getString("longitude", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));
                        exif.saveAttributes();
                        response.onSuccess(to);
                    }
                }, response);
            }
        });
    }

    /**
     * Encodes bmp into the file at "to" and then recycles it, so callers must not use the bitmap
     * afterwards. The result is true when the encoding succeeded.
     */
    private boolean writeBitmap(Bitmap bmp, int level, String to) throws IOException {
        FileOutputStream fos = new FileOutputStream(to);
        String name = to.toLowerCase();
        // The format comes from the extension, ignoring case: "a.JPG" and "a.jpeg" are written as
        // JPEG, while ".png", ".webp" or no extension are all written as PNG.
        boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        boolean ok = bmp.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, level, fos);
        fos.close();
        // Recycling happens after the stream is closed, so the pixel data is already written when
        // the memory is freed.
        bmp.recycle();
        return ok;
    }

    /**
     * Short-circuits in order: an existing file ends the check, otherwise it tries to create the
     * parent directories, and only if that returns false does it create the file itself.
     * FileOutputStream creates the file later in any case.
     */
    private boolean createFile(String path) throws IOException {
        File file = new File(path);
        return file.exists() || file.getParentFile().mkdirs() || file.createNewFile();
    }

    /**
     * Only existence is tested, not readability or whether the path is a directory.
     */
    private boolean exist(String path) {
        return new File(path).exists();
    }
}
