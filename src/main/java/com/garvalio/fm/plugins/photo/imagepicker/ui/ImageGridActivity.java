/*
 * Builds the list of image paths by walking the public photo folders and shows them in a GridView
 * through GridAdapter, keeping the chosen paths in selected. finishWith turns the paths into
 * ImageItems and crops when exactly one is returned and cropping is on. Camera capture goes
 * through takePicture and onActivityResult, using a capture path stored in the shared ImagePicker
 * so both steps see the same file. Most settings are read from ImagePicker at the moment they are
 * used.
 */
package com.garvalio.fm.plugins.photo.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.fm.plugins.photo.R;
import com.garvalio.fm.plugins.photo.imagepicker.ImagePicker;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageItem;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片选择：列出相册（DCIM、Pictures）中的图片，首格拍照；多选到上限，单选即返回；
 * 需要裁剪时按 focusWidth × focusHeight 裁剪保存到 cropPath。结果码 1004，取消为 0。
 */
public class ImageGridActivity extends Activity {

    /**
     * Request code of the camera intent; results for other codes are ignored.
     */
    private static final int REQUEST_CAMERA = 1001;

    private final ImagePicker picker = ImagePicker.getInstance();
    private final List<String> images = new ArrayList<>();
    /**
     * Chosen paths in tap order; this is the list the done button returns, possibly empty.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private Button okButton;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepicker_grid);
        // Camera-only mode: the grid, button and adapter are never set up, and the outcome is
        // handled in onActivityResult.
        if (getIntent().getBooleanExtra(ImagePicker.EXTRA_TAKE, false)) {
            takePicture();
            return;
        }
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            find(Environment.getExternalStoragePublicDirectory(folder), images);
        }
        // Sorted in plain string order of full paths, so images group by folder, not by date.
        Collections.sort(images);
        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        GridView grid = findViewById(R.id.gv_images);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                if (item == null) {
                    takePicture();
                } else if (!picker.isMultiMode()) {
                    selected.clear();
                    selected.add((String) item);
                    finishWith(selected);
                } else if (!selected.remove(item) && selected.size() < picker.getSelectLimit()) {
                    selected.add((String) item);
                }
                // The label and grid are refreshed after every tap, so the counter and the dimmed
                // cells match selected.
                okButton.setText("完成(" + selected.size() + "/" + picker.getSelectLimit() + ")");
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Recurses into subfolders; listFiles gives null for a missing or unreadable folder, which is
     * then skipped.
     */
    private static void find(File folder, List<String> found) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lower-cased so extensions match regardless of case, e.g. PHOTO.JPG.
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                find(file, found);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp")) {
                found.add(file.getAbsolutePath());
            }
        }
    }

    private String capturePath() {
        // Created once and written back to the shared settings, so onActivityResult checks the
        // same file the camera was told to write; later captures reuse that path.
        if (picker.getCapturePath() == null) {
            picker.setCapturePath(new File(getExternalCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath());
        }
        return picker.getCapturePath();
    }

    private void takePicture() {
        File file = new File(capturePath());
        // The parent folder is made first so the camera app can write the file there.
        file.getParentFile().mkdirs();
        // EXTRA_OUTPUT tells the camera app where to save the full-size photo.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // Success needs both RESULT_OK and the file on disk; otherwise grid mode simply stays
        // open.
        if (resultCode == RESULT_OK && new File(capturePath()).exists()) {
            ArrayList<String> taken = new ArrayList<>();
            taken.add(capturePath());
            finishWith(taken);
        } else if (getIntent().getBooleanExtra(ImagePicker.EXTRA_TAKE, false)) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // 一张图且需要裁剪时返回裁剪结果
    private void finishWith(List<String> paths) {
        ArrayList<ImageItem> items = new ArrayList<>();
        // With two or more paths, the originals are returned uncropped.
        if (picker.isCrop() && paths.size() == 1) {
            paths = Collections.singletonList(crop(paths.get(0)));
        }
        for (String path : paths) {
            items.add(new ImageItem(path));
        }
        setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        finish();
    }

    private String crop(String path) {
        // An off-screen crop view built only to produce the cropped bitmap at the focus size.
        CropImageView cropView = new CropImageView(this);
        cropView.setFocusStyle(picker.getStyle());
        cropView.setImageBitmap(BitmapFactory.decodeFile(path));
        // A configured crop path wins; otherwise a new timestamped file in the app's external
        // cache is used.
        String cropPath = (picker.getCropPath() != null ? picker.getCropPath()
                : new File(getExternalCacheDir(), "CROP_" + System.currentTimeMillis() + ".jpg").getAbsolutePath());
        File file = new File(cropPath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropView.getCropBitmap(picker.getFocusWidth(), picker.getFocusHeight()).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On a write failure, the uncropped original path is returned instead.
            return path;
        }
        return cropPath;
    }

    private class GridAdapter extends BaseAdapter {
        /**
         * Fixed when the adapter is created; a value of 1 shifts every image by one cell, so
         * position 1 shows images[0].
         */
        private final int camera = (picker.isShowCamera() ? 1 : 0);

        @Override
        public int getCount() {
            return images.size() + camera;
        }

        // 拍照格为 null
        @Override
        public Object getItem(int position) {
            return (position < camera ? null : images.get(position - camera));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell is a third of the grid width, or 240 px before the grid has been laid out.
            int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
            String path = (String) getItem(position);
            if (path == null) {
                TextView cell = new TextView(ImageGridActivity.this);
                cell.setText("拍照");
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(new GridView.LayoutParams(size, size));
                return cell;
            }
            ImageView cell = new ImageView(ImageGridActivity.this);
            cell.setLayoutParams(new GridView.LayoutParams(size, size));
            // The cell size is passed on so the loader can decode a smaller bitmap.
            picker.getImageLoader().displayImage(ImageGridActivity.this, path, cell, size, size);
            if (selected.contains(path)) {
                cell.setColorFilter(Color.argb(96, 0, 0, 0));
            }
            return cell;
        }
    }
}
