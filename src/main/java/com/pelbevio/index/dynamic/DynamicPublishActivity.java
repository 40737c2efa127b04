/*
 * Builds and posts a text-and-image update from the user. The user types text, picks up to
 * maxImageCount images, and can choose a location and a visibility range. Each choice comes back
 * through onActivityResult and is kept in fields. On submit, images that are local files are
 * uploaded one by one to OSS, with this activity as the callback. The returned public URLs,
 * together with any images that are already http URLs, are collected into a comma-separated
 * attachment string. Once every upload has succeeded, submitDynamic sends that string with the
 * text, location, range and module type, then clears the per-submit state.
 */
package com.pelbevio.index.dynamic;

import okhttp3.Request;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.baidu.location.BDLocation;
import com.baidu.location.Poi;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.CurLoactionPoiPickerActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.photopicker.utils.PhotoPickerIntent;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.oss.OssClientManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for its own views and as the completion callback for every OSS put it
 * starts. Upload results therefore go straight into the synchronized upload methods below.
 */
public class DynamicPublishActivity extends BaseActivity implements View.OnClickListener, com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<com.alibaba.sdk.android.oss.model.PutObjectRequest, com.alibaba.sdk.android.oss.model.PutObjectResult> {

    private String className = this.getClass().getSimpleName();

    private OSS ossService;

    private EditText contentEdit;

    /**
     * Selected images in the order they were added. An entry is either a local file path or an
     * http URL; isRemoteUrl tells the two apart at submit time.
     */
    private List<String> imagePaths;

    private LinearLayout imageContainer;

    private TextView actionView;

    /**
     * Side length in pixels of each square thumbnail, set by computeImageSize before any thumbnail
     * or the add button is built.
     */
    private int imageSize;

    private int imagePadding;

    /**
     * Must match the code checked in onRequestPermissionsResult; the activity-result codes 1, 2
     * and 3 are a separate set.
     */
    private int permissionRequestCode = 1;

    private ImagePagerFragment imagePagerFragment;

    /**
     * Attachment URLs, each followed by a comma, built up during one submit. It holds remote paths
     * from collectUploadPaths first, then uploaded URLs in the order their callbacks finish.
     */
    private StringBuffer attachesBuffer;

    /**
     * Local paths queued in the current submit. The upload thread holds this same list object, and
     * replacing it stops that thread's loop.
     */
    private List<String> uploadPaths;

    /**
     * Address text sent with the post. It stays null until a POI is picked, and is set back to
     * null by the POI that means no location.
     */
    private String location;

    private TextView poiNameView;

    private TextView viewRangeView;

    /**
     * Range value sent as "range" until the range picker returns a different value.
     */
    private String viewRange = "default";

    private ImageView addImageView;

    /**
     * Sets both how many images may be attached and how many thumbnails share the screen width in
     * computeImageSize.
     */
    public static int maxImageCount = 3;

    /**
     * The lists and buffer are created here, so they already exist before onCreate and before any
     * click can reach them.
     */
    public DynamicPublishActivity() {
        imagePaths = new ArrayList<String>();
        attachesBuffer = new StringBuffer();
        uploadPaths = new ArrayList<String>();
    }

    /**
     * Called by the OSS SDK when a put fails; the request is passed through to the synchronized
     * handler.
     */
    @Override
    public void onFailure(com.alibaba.sdk.android.oss.model.PutObjectRequest request, com.alibaba.sdk.android.oss.ClientException clientException, ServiceException serviceException) {
        uploadFailure(request, clientException, serviceException);
    }

    /**
     * Called by the OSS SDK when a put succeeds; counting and submitting happen in the
     * synchronized handler.
     */
    @Override
    public void onSuccess(com.alibaba.sdk.android.oss.model.PutObjectRequest request, com.alibaba.sdk.android.oss.model.PutObjectResult result) {
        uploadSuccess(request, result);
    }

    /**
     * Number of successful puts in the current submit, compared against uploadPaths.size() to know
     * when all uploads are done.
     */
    private int uploadedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call in the view setup.
        setContentView(R.layout.activity_dynamic_submit);
        super.initActivity();
    }

    @Override
    public void initViews() {
        setProgressText("正在上传您的附件");
        TextView title = (TextView) findViewById(R.id.id_text_title);
        // A MODULE_TYPE of 1 selects the campus title; any other value, including the
        // missing-extra default of 0, selects the growth-record title.
        title.setText(getModuleType() == 1 ? R.string.title_campus_activities : R.string.title_growthrecord_activities);

        findViewById(R.id.id_fa_back).setOnClickListener(this);

        poiNameView = (TextView) findViewById(R.id.poiName);
        poiNameView.setOnClickListener(this);
        findViewById(R.id.locationLayout).setOnClickListener(this);
        viewRangeView = (TextView) findViewById(R.id.viewRange);
        viewRangeView.setOnClickListener(this);
        findViewById(R.id.viewRangeLayout).setOnClickListener(this);

        imageContainer = (LinearLayout) findViewById(R.id.id_layout_images);
        actionView = (TextView) findViewById(R.id.action);
        actionView.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.activityContent);
        contentEdit.addTextChangedListener(new ContentTextWatcher());

        // Must run before initAddImageButton, which sizes and pads the button with imageSize and
        // imagePadding.
        computeImageSize();

        initAddImageButton();
    }


    /**
     * Adds the add-image button as the first child of the image container. openPhotoPicker relies
     * on this extra child when it subtracts one from the child count.
     */
    private void initAddImageButton() {
        addImageView = new ImageView(this);
        addImageView.setImageResource(R.drawable.icon_add_image);
        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhotoPermissionAndPick();
            }
        });
        addImageView.setPadding(imagePadding, 0, imagePadding, 0);
        addImageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
        imageContainer.addView(addImageView);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.fa_marker), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.fa_right1), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.fa_eye), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.fa_right2), "iconfont_pelbevio.ttf");
    }

    /**
     * Fits maxImageCount thumbnails across the screen. Example: a width of 1080 px, an item
     * padding of 16 and an image padding of 4 give (1080 - 32 - 4*3*2) / 3 = 1024 / 3 = 341 px
     * each.
     */
    private void computeImageSize() {
        int imageLayoutMargin = (int) getResources().getDimension(R.dimen.listview_item_layout_padding);
        imagePadding = (int) getResources().getDimension(R.dimen.scaleImage_padding);
        imageLayoutMargin = imageLayoutMargin * 2;
        int totalPadding = imagePadding * (maxImageCount * 2);

        DisplayMetrics dp = getResources().getDisplayMetrics();
        imageSize = (dp.widthPixels - imageLayoutMargin - totalPadding) / maxImageCount;
    }

    /**
     * Returns 0 when the launching intent has no extras or no MODULE_TYPE key. The same value is
     * sent to the server as moduleType.
     */
    public int getModuleType() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("MODULE_TYPE")) {
            return bundle.getInt("MODULE_TYPE");
        }
        return 0;
    }

    private void openPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        // The picker offers the camera only if camera permission is already granted. A denied
        // camera permission still lets the user choose from the gallery.
        intent.setShowCamera(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        intent.setShowGif(true);
        // One child of the container is the add button, so it is left out of the image count. With
        // two thumbnails shown and a limit of 3, the picker is allowed one more photo.
        int imagesCount = imageContainer.getChildCount() - 1;
        if (imagesCount >= maxImageCount) {
            Toast.makeText(this, "最多只能上传" + maxImageCount + "张图片！", Toast.LENGTH_SHORT).show();
        } else {
            if (imagesCount == 0) {
                intent.setPhotoCount(maxImageCount);
                startActivityForResult(intent, 1);
            } else {
                intent.setPhotoCount(maxImageCount - imagesCount);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * A single picked path is inserted at position 0. Several paths are inserted one after
     * another, starting at the current child count minus one. Each path is also appended to
     * imagePaths, and the submit button state is then refreshed.
     */
    private void addImages(List<String> imgPaths) {
        if (imgPaths.size() == 1) {
            addImageAt(0, imgPaths.get(0));
            imagePaths.add(imgPaths.get(0));
        } else {
            int index = imageContainer.getChildCount() == 0 ? 0 : imageContainer.getChildCount() - 1;
            for (String path : imgPaths) {
                addImageAt(index++, path);
                imagePaths.add(path);
            }
        }
        updateActionEnabled();
    }

    /**
     * The close button removes this thumbnail's path from imagePaths and its layout from the
     * container. Because the closure captures the path, removing a path that occurs twice drops
     * only its first occurrence.
     */
    private RelativeLayout createImageLayout(final String path) {
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_group_images, null);
        View closeView = layout.findViewById(R.id.image_close);
        closeView.setTag(layout.getTag());
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePaths.remove(path);
                imageContainer.removeView(layout);
                updateActionEnabled();
            }
        });
        return layout;
    }

    /**
     * If a fragment of the same class is already on the back stack, the stack is popped back to it
     * instead of adding another copy. Otherwise the fragment replaces the whole content area and
     * is put on the back stack under its class name.
     */
    @Override
    public void showFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
        if (!fragmentPopped) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, fragment, backStateName);
            transaction.addToBackStack(backStateName);
            transaction.commit();
        }
    }

    /**
     * Builds a thumbnail for one path and adds it to the container at the given index after a
     * delay of 200 ms. Tapping the thumbnail opens a pager for this one path, starting from the
     * view's screen position and size.
     */
    private void addImageAt(final int index, final String path) {
        final RelativeLayout imageLayout = createImageLayout(path);
        final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.edit_imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> list = new ArrayList<>();
                list.add(path);
                int[] screenLocation = new int[2];
                v.getLocationOnScreen(screenLocation);
                imagePagerFragment = ImagePagerFragment.newInstance(list, index, screenLocation, imageView.getWidth(),
                        imageView.getHeight());
                showFragment(imagePagerFragment);
            }
        });

        // Glide decodes the image to an imageSize square and center-crops it, so every thumbnail
        // has the same size whatever the source image measures.
        com.bumptech.glide.Glide
                .with(this)
                .load(path)
                .crossFade()
                .centerCrop()
                .override(imageSize, imageSize)
                .into(imageView);

        // The outer size adds the horizontal padding on both sides, matching the totalPadding that
        // computeImageSize subtracts for each image.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize + imagePadding * 2, imageSize + imagePadding * 2);
        imageLayout.setPadding(imagePadding, 0, imagePadding, 0);
        imageLayout.setLayoutParams(lp);
        imageContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageContainer.addView(imageLayout, index);
            }
        }, 200);
    }


    /**
     * Builds the key from the current timestamp plus ".jpg" inside the OSS chat folder. The
     * "useId" placeholder in that folder path is replaced with the current user id, so two keys
     * differ only if their timestamps differ.
     */
    private String buildObjectKey() {
        String mediaFileName = FriendlyDateUtils.currentTimestamp() + ".jpg";
        String chatOSSDir = CacheDirs.ossChatDir.replace("useId", "" + getUserId());
        String objectKey = chatOSSDir + mediaFileName;
        return objectKey;
    }

    /**
     * Synchronized so that concurrent callbacks cannot lose increments or interleave appends. When
     * the count reaches the number of queued local paths, the post is sent. Example: with 3 local
     * images, the third success calls submitDynamic.
     */
    public synchronized void uploadSuccess(com.alibaba.sdk.android.oss.model.PutObjectRequest putObjectRequest, com.alibaba.sdk.android.oss.model.PutObjectResult putObjectResult) {

        uploadedCount++;

        // The stored URL is the public URL for the bucket and key, not the local path that was
        // uploaded.
        String attchPathInOOS = ossService.presignPublicObjectURL(OssClientManager.bucketName, putObjectRequest.getObjectKey());

        attachesBuffer.append(attchPathInOOS).append(",");

        if (uploadPaths.size() == uploadedCount) {
            submitDynamic();
        }
    }

    public synchronized void uploadFailure(com.alibaba.sdk.android.oss.model.PutObjectRequest putObjectRequest, com.alibaba.sdk.android.oss.ClientException e, ServiceException e1) {
        dismissProgressDialog();
        // On failure, the counter, buffer and queued paths are cleared and the dialog is closed.
        // The user has to tap the action again.
        uploadedCount = 0;
        attachesBuffer = new StringBuffer();
        uploadPaths = new ArrayList<String>();
    }


    /**
     * Runs on the UI thread so it can read the EditText and show toasts, even when it is called
     * from an upload callback thread.
     */
    private void submitDynamic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject parames = getUserParams();
                try {
                    parames.put("content", contentEdit.getText().toString());
                    parames.put("address", getLocation());
                    // Removes the trailing comma left by the appends. For example, "a,b," becomes
                    // "a,b", and an empty buffer is sent as an empty string.
                    parames.put("attaches", attachesBuffer.length() > 0 ? attachesBuffer.substring(0, attachesBuffer.length() - 1) : "");
                    parames.put("range", getViewRange());
                    parames.put("moduleType", getModuleType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HttpClient.send("https://api.example/index/saveDynamic.jspx", parames, new HttpClient.HttpCallback(getApplicationContext()) {
                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    // Only status 0 counts as success: it shows the optional server message,
                    // reports RESULT_OK and closes the activity. Any other status, or a missing
                    // status, only closes the progress dialog, so the user can try again.
                    public void handleResponse(JSONObject response) {
                        dismissProgressDialog();
                        if (response.has("status")) {
                            int status = response.optInt("status");
                            if (status == 0) {
                                if (response.has("msg")) {
                                    Toast.makeText(getApplicationContext(), response.optString("msg"), Toast.LENGTH_SHORT).show();
                                }
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void handleError(Request request, JSONObject error) {
                        super.handleError(request, error);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Request request, Exception error) {
                        dismissProgressDialog();
                    }
                });

                // The state is reset as soon as the request is queued, not when the response
                // arrives. A later submit therefore starts from an empty buffer, and the upload
                // thread's identity check sees a new uploadPaths.
                uploadedCount = 0;
                attachesBuffer = new StringBuffer();
                uploadPaths = new ArrayList<String>();
            }
        });
    }

    /**
     * Sorts the images for one submit: local paths are queued for upload and http URLs go straight
     * into the attachment buffer. It adds to whatever the list and buffer already hold and returns
     * the uploadPaths list object itself.
     */
    public List<String> collectUploadPaths() {
        for (String imagePath : imagePaths) {
            if (!isRemoteUrl(imagePath)) {
                uploadPaths.add(imagePath);
            } else {
                attachesBuffer.append(imagePath).append(",");
            }
        }

        return uploadPaths;
    }

    private boolean isRemoteUrl(String imagePath) {
        return imagePath.startsWith("http") || imagePath.startsWith("https");
    }

    /**
     * Re-checks the submit button after every edit; the other two callbacks are not needed.
     */
    class ContentTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateActionEnabled();
        }
    }

    /**
     * Entry point of the action button. It shows the progress dialog, then chooses between three
     * paths: no images, only remote images, or local images that must be uploaded first. The first
     * two send the post at once.
     */
    private void submit() {
        ossService = OssClientManager.getOssClient();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
                if (imagePaths != null && imagePaths.size() > 0) {

                    final List<String> needUploadImages = collectUploadPaths();

                    if (needUploadImages.size() > 0) {
                        // Uploads run one after another off the UI thread, so each object key
                        // gets its own timestamp. A failure replaces uploadPaths, which ends this
                        // loop.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (String uploadFilePath : needUploadImages) {

                                    com.alibaba.sdk.android.oss.model.PutObjectRequest putObjectRequest = new com.alibaba.sdk.android.oss.model.PutObjectRequest(OssClientManager.bucketName, buildObjectKey(), uploadFilePath);
                                    // A null client means nothing can be uploaded, so the dialog
                                    // is closed and the thread ends without posting.
                                    if (ossService != null) {
                                        com.alibaba.sdk.android.oss.internal.OSSAsyncTask<com.alibaba.sdk.android.oss.model.PutObjectResult> ossAsyncTask = ossService.asyncPutObject(putObjectRequest, DynamicPublishActivity.this);
                                        // Blocks this worker thread until the put and its callback
                                        // have finished. Only then is the identity check below
                                        // meaningful for this file.
                                        ossAsyncTask.waitUntilFinished();
                                        if (uploadPaths != needUploadImages) {
                                            break;
                                        }
                                    } else {
                                        dismissProgressDialog();
                                        return;
                                    }
                                }
                            }
                        }).start();
                    } else {
                        submitDynamic();
                    }
                } else {
                    submitDynamic();
                }
            }
        });
    }

    /**
     * Nothing is added when the picker returns an empty list. A selection larger than
     * maxImageCount is rejected whole with a toast, not trimmed.
     */
    private void handlePhotoResult(Intent data) {
        if (data != null) {
            ArrayList<String> imgPaths = data.getStringArrayListExtra("SELECTED_PHOTOS");

            int imgPathCount = imgPaths.size();

            if (imgPathCount == 0) {
                return;
            }

            if (imgPathCount > maxImageCount) {
                Toast.makeText(this, "最多只能上传" + maxImageCount + "张图片！", Toast.LENGTH_SHORT).show();
            } else {

                addImages(imgPaths);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for this activity's own permission request are handled here; the request
        // codes used for picker results do not arrive here.
        if (requestCode == permissionRequestCode) {
            if (photoPickerPermitted(permissions, grantResults)) {
                openPhotoPicker();
            } else {
                Toast.makeText(this, R.string.picker_photo_permissionDenied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String mCurrentLocation) {
        location = mCurrentLocation;
    }

    public String getViewRange() {
        return viewRange;
    }

    public void setViewRange(String mCurrentViewRange) {
        viewRange = mCurrentViewRange;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or any result other than RESULT_OK, leaves all current choices as
        // they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (data != null) {
                    handlePhotoResult(data);
                }
            } else if (requestCode == 2) {
                if (data != null) {
                    Poi poi = data.getParcelableExtra("KEY_SELECTED_VIEWRANGE_VALUE");
                    BDLocation bdLocation = data.getParcelableExtra("KEY_SELECTED_BDLOCATION");
                    // Both the POI and the location must be present, because the stored address
                    // uses the location's address and country together with the POI name.
                    if (poi != null && bdLocation != null) {
                        String poiName = poi.getName();
                        // Choosing the POI with this name clears the stored location. Any other
                        // POI stores the address with the country name removed and the POI name
                        // appended.
                        if (!poiName.equals("不显示位置")) {
                            String poiStr = bdLocation.getAddrStr().replace(bdLocation.getCountry(), "") + poiName;
                            setLocation(poiStr);
                            poiNameView.setText(poiName);
                        } else {
                            setLocation(null);
                            poiNameView.setText(poiName);
                        }
                    }
                }
            } else if (requestCode == 3) {
                if (data != null) {
                    // The shown name and the stored value are read separately, so a result can
                    // update one without the other.
                    if (data.hasExtra("KEY_SELECTED_VIEWRANGE_NAME")) {
                        String viewRangeName = data.getStringExtra("KEY_SELECTED_VIEWRANGE_NAME");
                        viewRangeView.setText(viewRangeName);
                    }

                    if (data.hasExtra("KEY_SELECTED_VIEWRANGE_VALUE")) {
                        String viewRangeValue = data.getStringExtra("KEY_SELECTED_VIEWRANGE_VALUE");
                        setViewRange(viewRangeValue);
                    }
                }
            }
        }
    }


    /**
     * From Android M on, the three runtime permissions are checked and any missing ones are
     * requested together. The picker opens here only if all three are already granted; otherwise
     * it opens from onRequestPermissionsResult. Below M these permissions are granted at install
     * time, so the picker opens directly.
     */
    private void checkPhotoPermissionAndPick() {
        // 判断摄像头权限是否打开
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasCameraPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int hasReadPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<String>();
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }

            if (!permissions.isEmpty() && permissions.size() > 0) {
                // 没有摄像头权限的话,就要弹出对话框申请摄像头权限了
                android.support.v4.app.ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            } else {
                openPhotoPicker();
            }
        } else {
            openPhotoPicker();
        }
    }

    @Override
    public void onClick(View v) {
        // The location row and the POI name lead to the same picker under code 2, and the range
        // row and its label lead to the same picker under code 3. These are the codes
        // onActivityResult checks.
        switch (v.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.action: {
                submit();
            }
            break;
            case R.id.locationLayout:
            case R.id.poiName: {
                Intent intent = new Intent(this.getApplicationContext(), CurLoactionPoiPickerActivity.class);
                startActivityForResult(intent, 2);
                break;
            }
            case R.id.viewRangeLayout:
            case R.id.viewRange: {
                Intent intent = new Intent(this.getApplicationContext(), ViewRangePickerActivity.class);
                startActivityForResult(intent, 3);
                break;
            }
        }
    }

    /**
     * The button is enabled if the text holds any character other than a newline, or if at least
     * one image is attached. For example, "\n\n" with no images leaves it disabled, while a single
     * space enables it.
     */
    private void updateActionEnabled() {
        // The text watcher can fire before the views are assigned, so a null EditText leaves the
        // button as it is.
        if (contentEdit != null) {
            Editable s = contentEdit.getText();
            boolean isEnable = false;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != '\n') {
                    isEnable = true;
                }
            }

            if (!isEnable) {
                if (imagePaths.size() > 0) {
                    isEnable = true;
                } else {
                    isEnable = false;
                }
            }

            actionView.setEnabled(isEnable);
        }
    }
}
