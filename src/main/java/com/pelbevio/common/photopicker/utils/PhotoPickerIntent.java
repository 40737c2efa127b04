package com.pelbevio.common.photopicker.utils;

import android.content.Context;
import android.content.Intent;

import com.pelbevio.common.photopicker.PhotoPickerActivity;

/**
 * Starts PhotoPickerActivity. The picked file paths come back in the result's string array
 * list extra {@link PhotoPickerActivity#KEY_SELECTED_PHOTOS} ("SELECTED_PHOTOS").
 */
public class PhotoPickerIntent extends Intent {

    public PhotoPickerIntent(Context packageContext) {
        super(packageContext, PhotoPickerActivity.class);
    }

    /** The most photos that can be picked (default 9). */
    public void setPhotoCount(int photoCount) {
        putExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, photoCount);
    }

    /** Whether the grid starts with a cell that takes a photo with the camera. */
    public void setShowCamera(boolean showCamera) {
        putExtra(PhotoPickerActivity.EXTRA_SHOW_CAMERA, showCamera);
    }

    /** Whether GIF images are listed. */
    public void setShowGif(boolean showGif) {
        putExtra(PhotoPickerActivity.EXTRA_SHOW_GIF, showGif);
    }

    /** Whether the picked photos can be looked at full screen before they are returned. */
    public void setPreviewEnabled(boolean previewEnabled) {
        putExtra(PhotoPickerActivity.EXTRA_PREVIEW_ENABLED, previewEnabled);
    }
}
