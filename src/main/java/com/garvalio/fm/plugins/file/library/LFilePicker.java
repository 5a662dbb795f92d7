/*
 * Fluent builder that gathers file picker settings. start launches LFilePickerActivity from the
 * given fragment, so the result arrives in that fragment's onActivityResult under the chosen
 * request code.
 */
package com.garvalio.fm.plugins.file.library;

import android.app.Fragment;
import android.content.Intent;

/**
 * 文件选择器：打开 LFilePickerActivity 选择文件，结果以 RESULT_OK 和字符串列表 "paths" 返回。
 */
public class LFilePicker {

    /**
     * Intent extra keys under which start passes the settings.
     */
    static final String START_PATH = "startPath";
    static final String MAX_NUM = "maxNum";
    static final String FILE_FILTER = "fileFilter";

    private Fragment fragment;
    /**
     * One file by default; the request code defaults to 0, and the start path and filter stay null
     * when not set.
     */
    private int maxNum = 1;
    private String startPath;
    private int requestCode;
    private String[] fileFilter;

    public LFilePicker withFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public LFilePicker withMaxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    public LFilePicker withStartPath(String startPath) {
        this.startPath = startPath;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withFileFilter(String[] fileFilter) {
        this.fileFilter = fileFilter;
        return this;
    }

    /**
     * withFragment must be called first, since the fragment supplies both the context and the
     * launcher.
     */
    public void start() {
        Intent intent = new Intent(fragment.getActivity(), LFilePickerActivity.class);
        intent.putExtra(START_PATH, startPath);
        intent.putExtra(MAX_NUM, maxNum);
        intent.putExtra(FILE_FILTER, fileFilter);
        fragment.startActivityForResult(intent, requestCode);
    }
}
