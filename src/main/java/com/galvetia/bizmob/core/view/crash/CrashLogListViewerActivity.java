/*
 * Lists the directory named by the logFilePath extra, folders first and then files, each group
 * sorted by name ignoring case. Tapping a folder pushes the current directory on dirHistory and
 * lists the folder. The .. row and the back key pop that stack, and back finishes the activity
 * once it is empty. Tapping a file opens CrashLogViewerActivity with its path and name.
 * FileListAdapter renders the FileEntry rows, whose type field holds either a label or the file
 * size.
 */
package com.galvetia.bizmob.core.view.crash;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.util.image.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * @class CrashLogListViewerActivity.java
 * @brief 크래시 로그 디렉토리의 파일 목록을 ListView 로 보여준다.
 */
public class CrashLogListViewerActivity extends ListActivity {
    private String logFilePath;

    /**
     * Directories left when a folder was opened; popping it is the only way back up, so the path
     * stored in the .. row is not used for navigation.
     */
    private Stack<File> dirHistory = new Stack<File>();
    private File currentDir;
    /**
     * Set once in onCreate and not changed afterwards, so it also decides the title and the .. row
     * for folders opened below the root.
     */
    private boolean atLogRoot = false;

    private FileListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logFilePath = this.getIntent().getStringExtra("logFilePath");

        // Only an extra equal to BMCInit.crashLogDir counts as the log root. There the ".." row is
        // left out and a fixed title is shown. A null extra throws here.
        if (logFilePath.equals(BMCInit.crashLogDir)) { // 처음 로그 파일 목록 진입 시
            atLogRoot = true;
        }

        currentDir = new File(logFilePath);
        showDirectory(currentDir);
    }

    private void showDirectory(File dir) {

        // List the files and directories in dir.
        File[] fileList = new File[0];
        try {
            // listFiles returns null when dir is not a directory or cannot be read; that case
            // shows a toast and leaves only the .. row, if any.
            fileList = dir.listFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!atLogRoot) {
            this.setTitle("Current Dir : " + dir.getName());
        } else {
            this.setTitle("Crash Log Viewer");
            getActionBar().setIcon(android.R.color.transparent);
        }

        List<FileEntry> dirs = new ArrayList<FileEntry>();
        List<FileEntry> files = new ArrayList<FileEntry>();

        if (fileList == null) {
            Toast.makeText(this, "There is no file or directory.", Toast.LENGTH_SHORT).show();
        } else {
            try {
                for (File file : fileList) {
                    if (file.isDirectory()) {
                        dirs.add(new FileEntry(file.getName(), "Folder", file.getAbsolutePath()));
                    } else {
                        // For files the type slot carries the length in bytes as a decimal string,
                        // which FileListAdapter formats as a size; folders get the label Folder
                        // instead.
                        files.add(new FileEntry(file.getName(), file.length() + "", file.getAbsolutePath()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Collections.sort(dirs);
            Collections.sort(files);
            // Files are appended after directories, so a directory named b still comes before a
            // file named a.
            dirs.addAll(files);
        }

        if (!atLogRoot) {
            dirs.add(0, new FileEntry("..", "Parent Directory", dir.getParent()));
        }

        adapter = new FileListAdapter(this, ResourceUtil.getLayoutId(this, "row_crash_log_viewer_file"), dirs);
        this.setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FileEntry entry = adapter.getEntry(position);

        if (entry.getType().equalsIgnoreCase("folder")) {
            dirHistory.push(currentDir);
            currentDir = new File(entry.getPath());
            showDirectory(currentDir);
        } else if (entry.getType().equalsIgnoreCase("parent directory")) {
            try {
                // pop on an empty stack throws EmptyStackException; then currentDir stays as it
                // was, a toast is shown and the same directory is listed again.
                currentDir = dirHistory.pop();
            } catch (Exception e) {
                Toast.makeText(this, "This is root Directory ", Toast.LENGTH_SHORT).show();
            }
            showDirectory(currentDir);
        } else { // file click
            openLogViewer(entry);
        }
    }

    private void openLogViewer(FileEntry entry) {
        Intent intent = new Intent(this, CrashLogViewerActivity.class);
        intent.putExtra("logFilePath", entry.getPath());
        intent.putExtra("logFileName", entry.getName());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (dirHistory.size() == 0) {
            finish();
        } else {
            currentDir = dirHistory.pop();
            showDirectory(currentDir);
        }
    }

    public class FileEntry implements Comparable {
        private String name;
        private String type;
        private String path;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public FileEntry(String name, String type, String path) {
            this.name = name;
            this.type = type;
            this.path = path;
        }

        /**
         * Compares entries by name, ignoring case.
         *
         * @param entry The entry to compare with.
         * @throws IllegalArgumentException if this entry's name is null
         */

        public int compareName(FileEntry entry) {
            // Both names are lowercased before comparing, so README and readme compare equal and
            // Apple sorts before banana.
            if (this.name != null)
                return this.name.toLowerCase().compareTo(entry.getName().toLowerCase());
            else
                throw new IllegalArgumentException();
        }

        public int compareTo(Object o) {
            return this.compareName((FileEntry) o);
        }
    }
}
