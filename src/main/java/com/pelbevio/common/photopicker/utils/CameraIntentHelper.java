package com.pelbevio.common.photopicker.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the intent that takes a photo with the camera app into a new file of the app's pictures
 * folder, and remembers that file's path for the result.
 * The file is handed over through the FileProvider whose authority is {@link #getAuthority}.
 */
public class CameraIntentHelper {

    private final Activity activity;
    private String capturedPath;

    public CameraIntentHelper(Activity activity) {
        this.activity = activity;
    }

    /** The FileProvider authority: the package name + ".photopicker.fileprovider". */
    public static String getAuthority(Activity activity) {
        return activity.getPackageName() + ".photopicker.fileprovider";
    }

    public Intent createCameraIntent() throws IOException {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File photoFile = File.createTempFile(name, ".jpg", dir);
        capturedPath = photoFile.getAbsolutePath();

        Uri photoUri = FileProvider.getUriForFile(activity, getAuthority(activity), photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** The file the last camera intent writes to, or null before any. */
    public String getCapturedPath() {
        return capturedPath;
    }
}
