/*
 * Lets the user write homework text and attach up to MAX_IMAGES photos, then hands the result back
 * to the caller as the path of a JSON file. initViews sizes the thumbnails and places a '+' button
 * at the end of imageContainer. Tapping it checks storage and camera permissions and opens the
 * photo picker, whose paths return through onActivityResult into addImages, which keeps imagePaths
 * in step with the thumbnails. The action button runs submit, which builds JSON from the EditTexts
 * and base64-encoded images, writes it to a cache file and returns that path through setResult,
 * together with the parent message id for non-admin submissions.
 */
package com.pelbevio.circle;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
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

public class HomeWorkPublishAndSumitActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    private TextView submitButton, backButton;
    private EditText contentEditText;
    private LinearLayout imageContainer, editLayout;;
    private ImageView addImageButton;
    private int imageSize;
    private int imagePadding;
    /**
     * Paths of attached photos in the order added; buildHomeWorkJson encodes these, not the views.
     */
    private List<String> imagePaths = new ArrayList<String>();
    /**
     * Caps the number of attached photos and sets how many thumbnails share one row's width.
     */
    public static int MAX_IMAGES = 3;
    /**
     * Request code for the permission dialog; the picker activity also uses 1, but the two results
     * arrive through different callbacks.
     */
    private int permissionRequestCode = 1;

    private Intent intent;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_and_submit_homework);
        super.initActivity();

    }

    @Override
    public void initViews() {

        intent = getIntent();

        calculateImageSize();

        backButton = (TextView) findViewById(R.id.id_fa_back);
        backButton.setOnClickListener(this);

        submitButton = (TextView) findViewById(R.id.action);
        submitButton.setOnClickListener(this);

        contentEditText = (EditText) findViewById(R.id.homework_content);

        editLayout = (LinearLayout) findViewById(R.id.homeWorkSub_layout);
        //imageContainer用于存放即将发布的图片.
        imageContainer = (LinearLayout) findViewById(R.id.id_layout_images);

        // Admins keep the default label; isAdmin is true when the USER_IS_ADMIN extra is absent,
        // as when the list's publish button starts this screen.
        if (! isAdmin()) {
            submitButton.setText(R.string.submit);
        }

        // Added after calculateImageSize because its padding and size use imagePadding and
        // imageSize.
        addAddImageButton();
    }

    /**
     * Returns the MSG_ID of the message passed as EXTRA_MESSAGE_INFO, or null when that extra or
     * key is missing; submit sends it only for non-admins.
     */
    private String getSuperMessageId() {
        if (intent != null && intent.hasExtra(GroupchatFragment.EXTRA_MESSAGE_INFO)) {
            ContentValues messageInfo = intent.getParcelableExtra(GroupchatFragment.EXTRA_MESSAGE_INFO);
            if (messageInfo.containsKey("MSG_ID")) {
                return messageInfo.getAsString("MSG_ID");
            }
        }
        return null;
    }
    private boolean isAdmin() {
        if (intent != null && intent.hasExtra("USER_IS_ADMIN")) {
            return intent.getBooleanExtra("USER_IS_ADMIN", true);
        }

        return true;
    }

    /**
     * Splits the screen width, less outer and inner paddings, among MAX_IMAGES thumbnails. With
     * width 1080, padding_left 30, item padding 20 and image padding 10: 60 + 40 + 2*10*2 = 140,
     * and (1080 - 140) / 3 = 313 pixels, rounded down by integer division.
     */
    private void calculateImageSize() {
        //左右两侧的leftpadding
        int paddingLeft = (int) getResources().getDimension(R.dimen.padding_left);

        //itemLayout的左右两侧内边距
        int itemLayoutPadding = (int) getResources().getDimension(R.dimen.listview_item_layout_padding);

        //imageView之间的Padding
        imagePadding = (int) getResources().getDimension(R.dimen.scaleImage_padding);

        //留出两侧内边距
        paddingLeft = paddingLeft * 2 + itemLayoutPadding * 2 + (MAX_IMAGES-1 )* imagePadding * 2;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        //计算单张图片宽度
        imageSize = (dm.widthPixels - paddingLeft) / MAX_IMAGES;
    }

    /**
     * 添加”+”按钮
     */
    private void addAddImageButton() {
        addImageButton = new ImageView(this);
        addImageButton.setImageResource(R.drawable.icon_add_image);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionAndPick();
            }
        });

        addImageButton.setPadding(imagePadding, 0, imagePadding, 0);
        addImageButton.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));

        // The '+' button stays the last child; openPhotoPicker counts photos as childCount minus
        // one and addImages inserts before it.
        imageContainer.addView(addImageButton);
    }

    /**
     * On API 23 and above, collects whichever of read storage, write storage and camera are not
     * granted and requests them; the picker opens directly only when none are missing, otherwise
     * onRequestPermissionsResult opens it. Below API 23 permissions come with the install, so it
     * opens at once.
     */
    private void checkPermissionAndPick()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            int hasWriteContactsPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasCameraPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int haveReadPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);

            List<String> permissions = new ArrayList<>();

            if (haveReadPermission != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }

            if (permissions.isEmpty() || permissions.size() <= 0) {
                openPhotoPicker();
            } else {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                        permissionRequestCode);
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
        // The camera is offered inside the picker only when camera permission is granted.
        intent.setShowCamera(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        intent.setShowGif(true);

        // Counts every child except the trailing '+' button as an attached photo.
        int selectedImageCount=imageContainer.getChildCount()-1;

        if(selectedImageCount >= MAX_IMAGES){
            Toast.makeText(this, "最多只能上传" + MAX_IMAGES + "张图片！", Toast.LENGTH_SHORT).show();
        }else{
            // Both branches ask for MAX_IMAGES minus the attached count, e.g. one photo attached
            // lets the picker select two more; at three, only the toast is shown.
            if(selectedImageCount==0){
                intent.setPhotoCount(MAX_IMAGES);
                startActivityForResult(intent, 1);
            }else{
                intent.setPhotoCount(MAX_IMAGES-selectedImageCount);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Maps an EditText to its JSON key from string resources; only homework_content has a key, any
     * other id gives null.
     */
    private String getEditTextKey(EditText edt) {
        int id = edt.getId();

        String key = null;

        switch (id) {
            case R.id.homework_content:
                key = getResources().getString(R.string.homeWorkKey_desc);
                break;
        }

        return key;
    }

    private void addImages(List<String> imagePathList) {
        for (String path : imagePathList) {
            ImageView image = new ImageView(this);
            image.setPadding(0, 0, imagePadding, 0);
            Glide.with(
                    HomeWorkPublishAndSumitActivity.this).load(path).crossFade().centerCrop()
                    .override(imageSize, imageSize).into(image);

            // Inserts before the '+' button so it stays at the end, and records the path alongside
            // the thumbnail.
            imageContainer.addView(image, imageContainer.getChildCount() - 1);
            imagePaths.add(path);
        }
    }
    private void handlePickedPhotos(Intent data) {
        if (data != null) {
            ArrayList<String> imagePathList = data.getStringArrayListExtra("SELECTED_PHOTOS");

            int selectdImageCount = imagePathList.size();

            if (selectdImageCount != 0) {

                // The count compared with MAX_IMAGES is this batch alone; photos already attached
                // are not added to it.
                int allImageCount = selectdImageCount;

                if (allImageCount > MAX_IMAGES) {
                    Toast.makeText(this, "最多只能上传" + MAX_IMAGES + "张图片！", Toast.LENGTH_SHORT).show();
                } else {
                    addImages(imagePathList);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            // Request code 1 is the picker; a cancelled or other result leaves the attachments
            // unchanged.
            if (data != null) handlePickedPhotos(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Opens the picker when photoPickerPermitted accepts the returned grants; otherwise
            // only a toast is shown.
            if (photoPickerPermitted(permissions, grantResults)) {
                openPhotoPicker();
            } else {
                Toast.makeText(this, R.string.picker_photo_permissionDenied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void submit() {
        String jsonPath = buildHomeWorkJson();
        // An empty path means either no EditText had text or writing the file failed; both show
        // the same toast and keep the screen open.
        if (TextUtils.isEmpty(jsonPath)) {
            Toast.makeText(this, "您没有编辑任何作业信息,请编辑后再发布", Toast.LENGTH_SHORT).show();
        } else {
            hideKeyboard(contentEditText);

            Intent intent = new Intent();
            String superMsgId = getSuperMessageId();
            // Only a non-admin reply to an existing message carries the parent id;
            // HomeWorkListActivity forwards this whole result to its own caller.
            if (!isAdmin() && superMsgId != null) {
                intent.putExtra("HOMEWORK_SUBMIT_SUPERID", superMsgId);
            }
            intent.putExtra("HOMEWORK_PUBLISH_CONTENT", jsonPath);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Returns the path of the written JSON file, or null when no EditText in editLayout has text,
     * so photos alone are not enough. Empty fields are still written, each with an empty string
     * value.
     */
    private String buildHomeWorkJson() {
        boolean write = true;
        View editView;
        EditText edit;
        int childCount = editLayout.getChildCount();

        //作业内容
        JSONObject json = new JSONObject();
        for (int i = 0; i < childCount; i++) {
            editView = editLayout.getChildAt(i);
            if (editView instanceof EditText) {
                edit = (EditText) editView;
                if (edit != null && edit.length() > 0) {
                    try {

                        json.put(getEditTextKey(edit), edit.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    write = false;
                } else {
                    try {
                        json.put(getEditTextKey(edit), "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //作业图片
        if (write) {
            return null;
        } else {
            JSONArray array = new JSONArray();
            for (String path : imagePaths) {
                try {
                    JSONObject imageJson = new JSONObject();
                    DisplayMetrics realMetrics = getResources().getDisplayMetrics();
                    // Passes the screen's pixel count as the second argument, e.g. 1080 by 1920
                    // gives 2073600; it is recomputed for each image but is the same for all.
                    int compressHigh = realMetrics.widthPixels * realMetrics.heightPixels;
                    imageJson.put("base64", BitmapCompressor.compressToBase64(path, compressHigh));
                    array.put(imageJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                String homeworkKey = getResources().getString(R.string.homeWorkKey_images);
                json.put(homeworkKey, array);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return writeContentToFile(json.toString());
        }
    }

    /**
     * Writes to the fixed file from CacheDirs.getJsonFile, replacing earlier content because the
     * stream is not in append mode, and returns its absolute path, or null on any exception. The
     * finally block closes the file stream whether or not the write succeeded.
     */
    private String writeContentToFile(String content) {
        FileOutputStream out = null;
        File jsonFile = CacheDirs.getJsonFile();
        try {
            out = new FileOutputStream(jsonFile);
            DataOutputStream dos = new DataOutputStream(out);
            byte[] data = content.getBytes();
            dos.write(data);
            dos.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }

        return jsonFile.getAbsolutePath();
    }

    /**
     * Hides the soft keyboard only when the view is attached to a window; any exception from the
     * input manager is ignored.
     */
    private void hideKeyboard(View edt) {

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            IBinder token = edt.getWindowToken();
            if (null != token) {
                imm.hideSoftInputFromWindow(token, 0);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.action:
                submit();
                break;
            case R.id.imagePicker:
                // Unlike the '+' button, this goes straight to the picker without the permission
                // check.
                openPhotoPicker();
                break;
        }
    }
}
