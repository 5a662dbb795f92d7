/*
 * Lists one folder at a time and lets the user pick up to maxNum files from it, returning their
 * absolute paths. Every navigation and every selection change goes through show(), which rebuilds
 * the list for the current folder. The entries list and the adapter rows are filled in the same
 * order, so a clicked row position is also an index into entries. Selected paths are kept in
 * selected, which persists while the user moves between folders. The confirm button returns
 * selected under the extra "paths".
 */
package com.garvalio.fm.plugins.file.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.tower.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件选择界面：列出当前目录下的文件夹和（按扩展名过滤的）文件，点文件夹进入，"上一级"返回，
 * 点文件勾选（最多 maxNum 个），"确定"返回所选路径，返回键取消。
 */
public class LFilePickerActivity extends Activity {

    /**
     * Parallel to the adapter rows, with folders first and then files that pass the filter.
     * onItemClick relies on this to map a row position back to a File.
     */
    private final List<File> entries = new ArrayList<>();
    /**
     * Holds absolute paths, so a pick made in one folder stays selected after moving to another
     * folder.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private File current;
    private int maxNum;
    private List<String> filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lfile_picker);
        Intent intent = getIntent();
        // Defaults to 1 when the caller sets no limit.
        maxNum = intent.getIntExtra(LFilePicker.MAX_NUM, 1);
        String[] extensions = intent.getStringArrayExtra(LFilePicker.FILE_FILTER);
        // A null filter means every file is listed. Otherwise an extension must match an entry
        // exactly, with case counting and without the dot.
        filter = (extensions != null ? Arrays.asList(extensions) : null);

        pathView = findViewById(R.id.tv_path);
        ListView listView = findViewById(R.id.lv_files);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else if (selected.remove(file.getAbsolutePath())) {
                    show(current);
                } else if (selected.size() < maxNum) {
                    selected.add(file.getAbsolutePath());
                    show(current);
                }
            }
        });
        findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the filesystem root getParentFile returns null, so the up button then does
                // nothing.
                if (current.getParentFile() != null) {
                    show(current.getParentFile());
                }
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place that sets RESULT_OK. The back key is not overridden, so
                // the Activity's default canceled result applies there.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", selected));
                finish();
            }
        });
        String start = intent.getStringExtra(LFilePicker.START_PATH);
        // Without a start path, browsing begins at the external storage root.
        show(start != null ? new File(start) : Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        // Both lists are cleared together to keep them the same length and order.
        entries.clear();
        adapter.clear();
        // listFiles returns null for an unreadable folder or a non-folder, and the list then stays
        // empty.
        File[] files = folder.listFiles();
        if (files != null) {
            // File comparison orders entries by path name, which sets the order within both the
            // folder pass and the file pass.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    adapter.add(file.getName() + "/");
                }
            }
            for (File file : files) {
                if (file.isFile() && (filter == null || filter.contains(extension(file)))) {
                    entries.add(file);
                    // The check mark is recomputed on each show(), so redrawing the current folder
                    // is how a toggle becomes visible.
                    adapter.add((selected.contains(file.getAbsolutePath()) ? "✓ " : "") + file.getName());
                }
            }
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        // Takes the text after the last dot, so "a.tar.gz" gives "gz". A name with no dot gives
        // the whole name, because lastIndexOf returns -1 and substring then starts at 0.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
