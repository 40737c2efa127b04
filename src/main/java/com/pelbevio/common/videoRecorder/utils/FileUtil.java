package com.pelbevio.common.videoRecorder.utils;

import android.os.Environment;

import java.io.File;

/**
 * File helpers for the video recorder.
 */
public class FileUtil {

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Deletes the file at the path; a null path or a missing file gives false.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
