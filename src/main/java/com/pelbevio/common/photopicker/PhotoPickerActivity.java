/*
 * Runs the photo-picking screen. onCreate reads the limit and options from the intent, wires the
 * buttons and the grid, then loads image paths from MediaStore into photos. A grid tap either
 * starts the camera (the first cell when showCamera is set) or toggles a path in selectedPhotos,
 * which is capped at maxCount. Every change refreshes the grid checkboxes and the done and preview
 * buttons. Preview puts an ImagePagerFragment over the grid on the back stack, and back first
 * plays its exit animation. The result leaves through finishWithSelection, either from Done or
 * right after a camera shot.
 */
package com.pelbevio.common.photopicker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.photopicker.utils.CameraIntentHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's pictures (MediaStore, newest first) in a grid; the user ticks up to
 * {@link #EXTRA_MAX_COUNT} of them, can look at the ticked ones full screen, or take a new one
 * with the camera. "Done" returns RESULT_OK with the file paths in {@link #KEY_SELECTED_PHOTOS}.
 */
public class PhotoPickerActivity extends FragmentActivity implements View.OnClickListener {

    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String EXTRA_SHOW_GIF = "SHOW_GIF";
    public static final String EXTRA_PREVIEW_ENABLED = "PREVIEW_ENABLED";

    public static final int DEFAULT_MAX_COUNT = 9;
    private static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Always at least 1, because onCreate clamps the extra.
     */
    private int maxCount;
    private boolean showCamera;
    private boolean showGif;
    private boolean previewEnabled;

    /**
     * Paths of every listed image, newest first. The adapter reads it shifted by one when the
     * camera cell is shown.
     */
    private final List<String> photos = new ArrayList<>();
    /**
     * Ticked paths in tick order; kept as an ArrayList so it can go straight into the result
     * intent.
     */
    private final ArrayList<String> selectedPhotos = new ArrayList<>();
    private PhotoAdapter adapter;
    private TextView doneView;
    private TextView previewView;
    private CameraIntentHelper cameraIntentHelper;
    private ImagePagerFragment previewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photopicker_activity);
        Intent intent = getIntent();
        // Keeps the limit positive: an extra of 0 or -3 becomes 1.
        maxCount = Math.max(1, intent.getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT));
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        showGif = intent.getBooleanExtra(EXTRA_SHOW_GIF, false);
        previewEnabled = intent.getBooleanExtra(EXTRA_PREVIEW_ENABLED, true);
        cameraIntentHelper = new CameraIntentHelper(this);

        findViewById(R.id.photopicker_back).setOnClickListener(this);
        doneView = (TextView) findViewById(R.id.photopicker_done);
        doneView.setOnClickListener(this);
        previewView = (TextView) findViewById(R.id.photopicker_preview);
        previewView.setOnClickListener(this);
        previewView.setVisibility(previewEnabled ? View.VISIBLE : View.GONE);

        GridView gridView = (GridView) findViewById(R.id.photopicker_grid);
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the camera cell shown, position 0 is the camera and position n maps to
                // photos[n - 1].
                if (showCamera && position == 0) {
                    takePhoto();
                } else {
                    toggle(adapter.getItem(position));
                }
            }
        });

        loadPhotos();
        updateButtons();
    }

    private void loadPhotos() {
        photos.clear();
        // MIME types are matched exactly. GIFs are included only when showGif is set, as a third
        // bound argument. The projection has only DATA, so it is read at column 0.
        String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?";
        String[] args = {"image/jpeg", "image/png"};
        if (showGif) {
            selection += " or " + MediaStore.Images.Media.MIME_TYPE + "=?";
            args = new String[]{"image/jpeg", "image/png", "image/gif"};
        }
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, selection, args,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows without a file path are skipped, so the grid never loads a null.
                    if (path != null) {
                        photos.add(path);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // adapter must already exist here, which is why onCreate creates it before calling
        // loadPhotos.
        adapter.notifyDataSetChanged();
    }

    private void toggle(String path) {
        // A ticked path can always be unticked, even at the limit. Only a new tick is refused once
        // size reaches maxCount: with maxCount 9, the tenth tick shows the toast and changes
        // nothing.
        if (selectedPhotos.contains(path)) {
            selectedPhotos.remove(path);
        } else if (selectedPhotos.size() >= maxCount) {
            Toast.makeText(this, getString(R.string.photopicker_over_max, maxCount), Toast.LENGTH_SHORT).show();
            return;
        } else {
            selectedPhotos.add(path);
        }
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    private void updateButtons() {
        // Shows count and limit, e.g. 3 and 9 filled into photopicker_done. Both buttons stay
        // disabled while nothing is ticked.
        doneView.setText(getString(R.string.photopicker_done, selectedPhotos.size(), maxCount));
        doneView.setEnabled(!selectedPhotos.isEmpty());
        previewView.setEnabled(!selectedPhotos.isEmpty());
    }

    private void takePhoto() {
        // Same limit as toggle, checked before the camera starts because onActivityResult adds the
        // shot without checking again.
        if (selectedPhotos.size() >= maxCount) {
            Toast.makeText(this, getString(R.string.photopicker_over_max, maxCount), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // createCameraIntent creates the target file and remembers its path for
            // getCapturedPath. If the folder or file cannot be made, the IOException only shows a
            // toast.
            startActivityForResult(cameraIntentHelper.createCameraIntent(), REQUEST_TAKE_PHOTO);
        } catch (IOException e) {
            Toast.makeText(this, R.string.photopicker_camera_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            String path = cameraIntentHelper.getCapturedPath();
            // A missing or zero-length file means the camera wrote nothing, so nothing is added
            // and the picker stays open.
            if (path != null && new File(path).length() > 0) {
                // The new photo is picked along with the ticked ones and the picker closes.
                selectedPhotos.add(path);
                finishWithSelection();
            }
        }
    }

    private void finishWithSelection() {
        Intent data = new Intent();
        // The paths go back in the order they were ticked, with a camera shot last.
        data.putStringArrayListExtra(KEY_SELECTED_PHOTOS, selectedPhotos);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showPreview() {
        // Always starts at the first ticked photo and passes no thumbnail position or size, so the
        // fragment skips the grow effect and only fades in over black.
        previewPager = ImagePagerFragment.newInstance(selectedPhotos, 0, null, 0, 0);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.photopicker_container, previewPager)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.photopicker_container);
        // Only a visible pager is animated away. The pop waits for the exit animation's end
        // action, and the count check skips it if the back stack is empty by then.
        if (shown instanceof ImagePagerFragment && shown.isVisible()) {
            ((ImagePagerFragment) shown).runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            // With nothing on top, this finishes the activity without setting a result, so the
            // caller sees RESULT_CANCELED.
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.photopicker_back) {
            onBackPressed();
        } else if (id == R.id.photopicker_done) {
            // Guarded here as well as disabled by updateButtons, so an empty list is never
            // returned.
            if (!selectedPhotos.isEmpty()) {
                finishWithSelection();
            }
        } else if (id == R.id.photopicker_preview) {
            if (!selectedPhotos.isEmpty()) {
                showPreview();
            }
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra cell for the camera when showCamera is set.
            return photos.size() + (showCamera ? 1 : 0);
        }

        @Override
        public String getItem(int position) {
            return photos.get(showCamera ? position - 1 : position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoPickerActivity.this).inflate(R.layout.photopicker_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.photopicker_item_image);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.photopicker_item_check);
            TextView labelView = (TextView) convertView.findViewById(R.id.photopicker_item_label);
            if (showCamera && position == 0) {
                // A recycled cell may still have a pending photo request; clearing it stops Glide
                // from later drawing that photo into the camera cell.
                Glide.clear(imageView);
                imageView.setImageDrawable(null);
                checkBox.setVisibility(View.GONE);
                labelView.setVisibility(View.VISIBLE);
            } else {
                String path = getItem(position);
                Glide.with(PhotoPickerActivity.this).load(new File(path)).centerCrop().into(imageView);
                checkBox.setVisibility(View.VISIBLE);
                // The checkbox state is set from selectedPhotos on every bind, because cells are
                // recycled.
                checkBox.setChecked(selectedPhotos.contains(path));
                labelView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
