/*
 * Process-wide holder of the image picking settings, created lazily as a singleton.
 * ImageGridActivity reads its getters when it builds the grid, handles taps and crops. The result
 * code and extra names are shared between that activity and its caller.
 */
package com.garvalio.fm.plugins.photo.imagepicker;

import com.garvalio.fm.plugins.photo.imagepicker.imageloader.ImageLoader;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

/**
 * 图片选择的设置，由 ImageGridActivity 读取
 */
public class ImagePicker {

    /**
     * Result code under which the chosen ImageItem list comes back in EXTRA_RESULT_ITEMS.
     */
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    /**
     * Boolean intent extra that sends the grid activity straight to the camera.
     */
    public static final String EXTRA_TAKE = "TAKE";

    private static ImagePicker instance;

    /**
     * Must be set before the grid is shown, since every image cell is drawn through it.
     */
    private ImageLoader imageLoader;
    private boolean multiMode = true;
    /**
     * When null, the grid activity fills it with a new cache file path, and that path then stays
     * here for later captures.
     */
    private String capturePath;
    private String cropPath;
    private boolean crop;
    /**
     * Output size in pixels passed to the crop; used only when crop is on.
     */
    private int focusWidth = 800;
    private int focusHeight = 800;
    private CropImageView.Style style = CropImageView.Style.RECTANGLE;
    /**
     * Cap on multi-selection; single mode returns on the first tap instead.
     */
    private int selectLimit = 9;
    private boolean showCamera = true;

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public String getCapturePath() {
        return capturePath;
    }

    public void setCapturePath(String capturePath) {
        this.capturePath = capturePath;
    }

    public String getCropPath() {
        return cropPath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public int getFocusWidth() {
        return focusWidth;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public int getFocusHeight() {
        return focusHeight;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public CropImageView.Style getStyle() {
        return style;
    }

    public void setStyle(CropImageView.Style style) {
        this.style = style;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }
}
