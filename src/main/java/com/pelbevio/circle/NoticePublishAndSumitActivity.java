/*
 * Lets a user write a notice with a title, a body and up to maxImages pictures, then returns it to
 * the caller as the activity result. initViews sizes the image slots from the screen width and
 * appends an add-image tile. Tapping the tile runs the permission check, then the photo picker,
 * then, through onActivityResult, addImages, which inserts thumbnails ahead of the tile and
 * records their paths in selectedPaths. On submit, the title and body are checked, and
 * buildNoticeContent packs the body and each picture as base64 into JSON written to a cache file.
 * The file path and the title then go back in the result Intent before the activity finishes.
 */
package com.pelbevio.circle;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.utils.PhotoPickerIntent;
import com.pelbevio.common.util.BitmapCompressor;
import com.pelbevio.common.util.IconFontUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticePublishAndSumitActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = getClass().getSimpleName();

    private TextView backView;
    private LinearLayout editLayout, imagesLayout;
    private TextView actionView;
    private EditText titleEdit, contentEdit;
    private ImageView addImageView;
    private int imageSize, imagePadding;
    /**
     * File paths of the pictures added so far, in insertion order, matching the thumbnails placed
     * ahead of the add-image tile; buildNoticeContent encodes them in this order.
     */
    private List<String> selectedPaths = new ArrayList<>();
    private Intent launchIntent;
    /**
     * Caps both the slot width computed in calculateImageSize and how many pictures the picker may
     * return.
     */
    public static int maxImages = 3;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on a
     * callback carrying this same value.
     */
    private int permissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_and_submit_notice);
        super.initActivity();
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());

        // Stored before the admin check below, which reads it through isAdminUser.
        launchIntent = getIntent();

        /*
         * Calculate the width of the image
         */
        calculateImageSize();

        /*
         * Back view
         */
        backView = (TextView) findViewById(R.id.id_fa_back);
        backView.setOnClickListener(this);

        /*
         * Action button
         */
        actionView = (TextView) findViewById(R.id.action);
        actionView.setOnClickListener(this);

        /*
         * Init some views that are used frequently
         */
        titleEdit = (EditText) findViewById(R.id.notice_title);
        contentEdit = (EditText) findViewById(R.id.notice_content);
        editLayout = (LinearLayout) findViewById(R.id.notice_layout);
        imagesLayout = (LinearLayout) findViewById(R.id.id_layout_images);

        /*
         * Show the submit text on the action button for non-admin users
         */
        if (!isAdminUser()) {
            // Admins, and callers that pass no admin flag at all, keep the layout's default label
            // on the action button.
            actionView.setText(R.string.submit);
        }

        /*
         * Add the button that opens the photo picker
         */
        addImageButton();
    }

    /**
     * Whether the user is the circle admin
     */
    private boolean isAdminUser() {
        // When there is no intent or it lacks the USER_IS_ADMIN extra, the result is true, so only
        // an explicit false switches the button to the submit label.
        return launchIntent != null && launchIntent.hasExtra("USER_IS_ADMIN") ? launchIntent.getBooleanExtra("USER_IS_ADMIN", true) : true;
    }

    /**
     * Calculate the width of the image
     */
    private void calculateImageSize() {
        // Slot width is the screen width minus both side paddings, both item margins and the
        // padding between slots, split evenly across maxImages. With a 1080 px screen,
        // padding_left 16, item padding 10, image padding 4 and maxImages 3: (1080 - 32 - 20 -
        // 4*4) / 3 = 1012 / 3, truncated to 337 px. Dimensions are cast to int, which drops
        // fractional pixels.
        int imageLayoutParent = (int) getResources().getDimension(R.dimen.padding_left);
        int imageLayoutMargin = (int) getResources().getDimension(R.dimen.listview_item_layout_padding);
        imagePadding = (int) getResources().getDimension(R.dimen.scaleImage_padding);

        imageLayoutParent *= 2;
        imageLayoutMargin *= 2;
        int totalPadding = imagePadding * ((maxImages - 1) * 2);
        DisplayMetrics dp = getResources().getDisplayMetrics();
        imageSize = (dp.widthPixels - imageLayoutParent - imageLayoutMargin - totalPadding) / maxImages;
    }

    private void addImageButton() {
        // The tile must stay the last child of imagesLayout, because addImages inserts before it
        // and openPhotoPicker subtracts one from the child count to get the number of pictures.
        addImageView = new ImageView(this);
        addImageView.setImageResource(R.drawable.icon_add_image);
        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionAndPick();
            }
        });
        addImageView.setPadding(imagePadding, 0, imagePadding, 0);
        addImageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
        imagesLayout.addView(addImageView);
    }

    /**
     * The Android version above the Android6.0,the read and write data on the permissions need to be changed. this method is used to open the
     * service authority
     */
    private void checkPermissionAndPick() {
        // Runtime permissions exist only from API 23, so older devices go straight to the picker.
        // Missing permissions are requested together in a single call, and in that case the picker
        // is opened from the permission callback instead of here.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasCameraPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int hasReadPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            List<String> permissionList = new ArrayList<String>();
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }

            if (!permissionList.isEmpty() && permissionList.size() > 0) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), permissionRequestCode);
            } else {
                openPhotoPicker();
            }
        } else {
            openPhotoPicker();
        }
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.imagePicker), "iconfont_pelbevio.ttf");
    }

    private void openPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        // The camera entry depends on the CAMERA grant alone, so the picker can be shown without
        // it when storage access is available.
        intent.setShowCamera(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        intent.setShowGif(true);
        // Child count minus one accounts for the add tile. For example, two thumbnails plus the
        // tile give 2, so the picker allows maxImages - 2 = 1 more. The imagesCount == 0 branch
        // sets the same count the else branch would.
        int imagesCount = imagesLayout.getChildCount() - 1;
        if (imagesCount >= maxImages) {
            Toast.makeText(this, "最多只能上传" + maxImages + "张图片！", Toast.LENGTH_SHORT).show();
        } else if (imagesCount == 0) {
            intent.setPhotoCount(maxImages);
            startActivityForResult(intent, 1);
        } else {
            intent.setPhotoCount(maxImages - imagesCount);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Get the key for the edit text
     */
    private String keyFor(EditText editText) {
        // Only the content field has a key; any other EditText yields null. buildNoticeContent
        // calls this only after matching that id.
        String key = null;
        switch (editText.getId()) {
            case R.id.notice_content:
                key = getResources().getString(R.string.noticeKey_content);
                break;
        }
        return key;
    }

    /**
     * Add the pictures to thr list layout
     */
    private void addImages(List<String> imgPaths) {
        // Each thumbnail goes in at index childCount - 1, just ahead of the add tile, and Glide
        // loads it center-cropped to the square slot size. The path is appended to selectedPaths
        // in the same order.
        for (String path : imgPaths) {
            ImageView iv = new ImageView(this);
            iv.setPadding(0, 0, imagePadding, 0);
            Glide.with(this).load(path).crossFade().centerCrop().override(imageSize, imageSize).into(iv);
            imagesLayout.addView(iv, imagesLayout.getChildCount() - 1);
            selectedPaths.add(path);
        }
    }

    private void handlePickedPhotos(Intent data) {
        if (data == null) {
            return;
        }

        // The picker returns its selection under SELECTED_PHOTOS. An empty list changes nothing,
        // and a list longer than maxImages is rejected whole with a toast rather than trimmed.
        ArrayList<String> imgPaths = data.getStringArrayListExtra("SELECTED_PHOTOS");
        int imgPathCount = imgPaths.size();
        if (imgPathCount == 0) {
            return;
        } else if (imgPathCount > maxImages) {
            Toast.makeText(this, "最多只能上传" + maxImages + "张图片！", Toast.LENGTH_SHORT).show();
        } else {
            addImages(imgPaths);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one openPhotoPicker uses; canceled picks and a missing data Intent
        // are ignored.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            handlePickedPhotos(data);
        }
    }

    /**
     * Permission check interface callback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Runs once the permission dialog completes. The picker reopens only when
            // photoPickerPermitted accepts the returned grants; otherwise a denial toast is shown.
            if (photoPickerPermitted(permissions, grantResults)) {
                openPhotoPicker();
            } else {
                Toast.makeText(this, R.string.picker_photo_permissionDenied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Post the notice content
     */
    private void submitNotice() {
        // Checks run in order, title first and then content, so an empty title is reported first.
        // A null from buildNoticeContent, meaning no non-empty field or a failed write, also shows
        // the missing-content hint.
        String title = titleEdit.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.noNotice_title_hint, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(contentEdit.getText())) {
            Toast.makeText(this, R.string.noNotice_content_hint, Toast.LENGTH_SHORT).show();
        } else {
            String htmlPath = buildNoticeContent();
            if (TextUtils.isEmpty(htmlPath)) {
                Toast.makeText(this, R.string.noNotice_content_hint, Toast.LENGTH_SHORT).show();
            } else {
                // The soft keyboard is dismissed before the result is set and the activity
                // finishes.
                hideKeyboard(contentEdit);
                // The result carries only the title and the JSON file path, not the body or the
                // images; the caller reads it from NOTICE_PUBLISH_CONTENT.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("title", title);
                    jsonObject.put("file", htmlPath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.putExtra("NOTICE_PUBLISH_CONTENT", jsonObject.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Build the notice content
     *
     * @return the path of the saved file, or null if the notice content is empty
     */
    private String buildNoticeContent() {
        // Scans only direct EditText children of editLayout. Any non-empty one clears isEmpty, but
        // only the content field's text is stored, under the noticeKey_content string.
        boolean isEmpty = true;
        int childViewCount = editLayout.getChildCount();
        JSONObject noticeJson = new JSONObject();
        for (int i = 0; i < childViewCount; i++) {
            View editView = editLayout.getChildAt(i);
            if (editView instanceof EditText) {
                EditText editText = (EditText) editView;
                if (editText != null && editText.length() > 0) {
                    try {
                        if (editText.getId() == R.id.notice_content) {
                            noticeJson.put(keyFor(editText), editText.getText().toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    isEmpty = false;
                }
            }
        }

        String path = null;
        if (!isEmpty) {
            JSONArray imageJsonArray = new JSONArray();
            // Each selected picture is compressed to base64 with a pixel limit equal to the screen
            // area, for example 1080 x 1920 = 2,073,600 pixels. It is added as an object with a
            // base64 field, in selection order.
            for (String p : selectedPaths) {
                try {
                    JSONObject imageJson = new JSONObject();
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int maxNumOfPixels = displayMetrics.widthPixels * displayMetrics.heightPixels;
                    imageJson.put("base64", BitmapCompressor.compressToBase64(p, maxNumOfPixels));
                    imageJsonArray.put(imageJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The title goes under a literal "title" key, while the image array uses a key
                // taken from a string resource.
                noticeJson.put("title", titleEdit.getText().toString());
                noticeJson.put(getResources().getString(R.string.noticeKey_images), imageJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            path = saveHtmlToFile(noticeJson.toString());
        }
        return path;
    }

    private String saveHtmlToFile(String htmlContent) {
        // Writes the serialized JSON to the file given by CacheDirs.getJsonFile, replacing any
        // earlier content. getBytes uses the platform default charset. The stream is closed in
        // finally whether or not the write succeeded, and close errors are ignored.
        File file = CacheDirs.getJsonFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);

            //Get the bytes and write the bytes
            byte[] bytes = htmlContent.getBytes();
            dos.write(bytes);
            dos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        // The path is returned only when the write succeeded; otherwise null is returned.
        return file.getAbsolutePath();
    }

    private void hideKeyboard(final View view) {
        // Nothing is hidden when the view has no window token, and any exception from the input
        // manager is swallowed.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            IBinder binder = view.getWindowToken();
            if (binder != null) {
                inputManager.hideSoftInputFromWindow(binder, 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // Back goes through onBackPressed, so no result is set. The imagePicker id opens the
        // picker directly, without going through checkPermissionAndPick.
        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.action:
                submitNotice();
                break;
            case R.id.imagePicker:
                openPhotoPicker();
                break;
        }
    }
}
