/*
 * Reports whether a path names an existing file or directory, logging the path first in debug
 * builds.
 */
package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.File;

/**
 * Tools for File accesses
 */
public class FileTools {
    /*** TAG */
    private static final String TAG = "FileTools - ";

    public static boolean isFileExist(final String a_FilePath) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP", "isFileExist a_FilePath = " + a_FilePath);
        }
        // A null path makes the File constructor throw NullPointerException instead of returning
        // false.
        final File oFile = new File(a_FilePath);
        return (oFile != null && oFile.exists());
    }
}
