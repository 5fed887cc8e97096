/*
 * Lets the user browse folders in an AlertDialog and pick a file whose name ends with the given
 * suffix, then passes the picked file to each registered listener. The constructor loads the
 * starting folder. A click on a folder calls loadFileList and then showDialog again, so one dialog
 * replaces the last while the user walks the tree. The fields currentPath and fileList are the
 * state shared by loading and showing, and loadFileList must set them before each showDialog.
 * Listeners are read when the click happens, so one added at any point before the pick is still
 * called.
 */
package com.example.forthupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog {

    /**
     * Listed first whenever the folder has a parent, and a click on it maps to that parent rather
     * than to a child of that name.
     */
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final String fileEndsWith;
    /**
     * Listeners run in the order they were added, and one added twice is called twice.
     */
    private final List<FileSelectedListener> fileListenerList = new ArrayList<FileSelectedListener>();
    private File currentPath;
    /**
     * The dialog's click index points straight into this array, so it must be the same list the
     * dialog was built from; loadFileList replaces it only just before a new dialog is shown.
     */
    private String[] fileList;

    public FileDialog(Activity activity, File path, String fileEndsWith) {
        this.activity = activity;
        this.fileEndsWith = fileEndsWith;
        loadFileList(path);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    // Lists the folder's sub-folders and the files with the ending; a folder opens in the same dialog
    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(currentPath.getPath())
                .setItems(fileList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String chosen = fileList[which];
                        // For example, with currentPath /mnt/sdcard, "dir" gives /mnt/sdcard/dir
                        // and ".." gives /mnt.
                        File file = chosen.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, chosen);
                        dialog.dismiss();
                        // A path that is not a directory, including one that no longer exists,
                        // goes to the listeners as a file.
                        if (file.isDirectory()) {
                            loadFileList(file);
                            showDialog();
                        } else {
                            for (FileSelectedListener listener : fileListenerList) {
                                listener.fileSelected(file);
                            }
                        }
                    }
                })
                .show();
    }

    private void loadFileList(File path) {
        currentPath = path;
        List<String> names = new ArrayList<String>();
        // The root folder has no parent, so it gets no ".." entry.
        if (path.getParentFile() != null) {
            names.add(PARENT_DIR);
        }
        // File.list gives null for a path that is not a readable folder; then only ".." (if any)
        // is listed.
        String[] children = path.list();
        if (children != null) {
            // String order is case-sensitive, so "B.tar" sorts before "a.tar".
            Arrays.sort(children);
            for (String child : children) {
                File file = new File(path, child);
                // Folders are listed whatever their name so the user can walk into them; an empty
                // suffix would let every file through.
                if (file.isDirectory() || child.endsWith(fileEndsWith)) {
                    names.add(child);
                }
            }
        }
        fileList = names.toArray(new String[0]);
    }
}
