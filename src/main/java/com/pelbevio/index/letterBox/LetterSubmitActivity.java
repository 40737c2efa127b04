/*
 * Composes a letter and saves it to the server, either as a sent letter or as a draft. Recipients
 * come from intent extras, a draft or the recipient picker. They are kept as display names in the
 * recipients field and as comma-joined ids in toUserIds, while pictures from the photo picker or a
 * draft go into imagePaths and the image row. Sending, or saving from the exit dialog, sets
 * mailStatus and calls startUpload, which uploads local pictures to OSS one at a time on a worker
 * thread. Each upload success adds a public URL to attachPaths, and after the last one submitMail
 * posts the letter and resets the upload state.
 */
package com.pelbevio.index.letterBox;

import okhttp3.Request;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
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

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelbevio.R;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.photopicker.utils.PhotoPickerIntent;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.oss.OssClientManager;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.index.RecipientPickerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterSubmitActivity extends BaseActivity implements View.OnClickListener, OSSCompletedCallback {

    private String tag = this.getClass().getSimpleName();
    private EditText recipientsEdit, subjectEdit;
    private TextView sendButton;
    private CustomExitDialog exitDialog;
    private LinearLayout imageContainer;
    /**
     * Side length of each square thumbnail and the horizontal padding on each side of it, both set
     * by calculateImageSize.
     */
    private int imageSize, imagePadding;
    private ImagePagerFragment imagePagerFragment;
    /**
     * Request code shared by requestPhotoPermissions and onRequestPermissionsResult.
     */
    private int permissionRequestCode = 1;
    /**
     * Upper limit of pictures per letter, used both for the picker count and for the thumbnail
     * width.
     */
    public static int maxImageCount = 3;
    private EditText contentEdit;
    /**
     * Every attached picture in display order: local file paths or, for draft pictures, remote
     * URLs.
     */
    private List<String> imagePaths = new ArrayList<>();
    private OSS ossClient;
    /**
     * Number of successful uploads in the current submit; onUploadSuccess compares it with the
     * size of pendingUploadPaths to know when all uploads are done.
     */
    private int uploadedCount;
    /**
     * Comma-separated attachment URLs gathered for the current submit, with a trailing comma that
     * submitMail removes.
     */
    private StringBuffer attachPaths = new StringBuffer();
    /**
     * Last non-empty recipient array shown, passed back to the recipient picker so it can show the
     * current choice.
     */
    private JSONArray selectedRecipients;
    private String toUserIds;
    /**
     * 1 for a new letter, 0 when opened from a draft; only a new letter asks to save a draft on
     * back.
     */
    private int isNewMail = 1;
    /**
     * Only loadDraft sets it, so a new letter keeps 0. 0 is sent as an empty mailNum.
     */
    public int mailId;
    // 1 = send the letter, 0 = save it as a draft
    private int mailStatus;
    /**
     * Local paths still to upload for the current submit; replaced with a new list after a submit
     * or a failure, which also stops the upload loop.
     */
    private List<String> pendingUploadPaths = new ArrayList<>();
    /**
     * Id from LETTER_SUPERID_KEY, sent as superId, where 0 is sent as an empty value.
     */
    private int superId;

    /**
     * OSS callbacks; in this class only put requests are started with this activity as the
     * callback, so the casts hold.
     */
    @Override
    public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
        onUploadFailure(((PutObjectRequest) request), clientException, serviceException);
    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult result) {
        onUploadSuccess(((PutObjectRequest) request), ((PutObjectResult) result));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_submit);
        super.initActivity();
    }

    @Override
    public void initViews() {
        setProgressText("正在上传您的附件");
        createExitDialog();

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.addContcat).setOnClickListener(this);
        findViewById(R.id.addAttch).setOnClickListener(this);

        imageContainer = (LinearLayout) findViewById(R.id.id_layout_images);
        sendButton = (TextView) findViewById(R.id.action);
        sendButton.setOnClickListener(this);

        recipientsEdit = (EditText) findViewById(R.id.recipients);
        // The recipients field cannot be typed into; names come only from extras, a draft or the
        // recipient picker.
        recipientsEdit.setFocusable(false);
        recipientsEdit.setFocusableInTouchMode(false);

        subjectEdit = (EditText) findViewById(R.id.subject);
        contentEdit = (EditText) findViewById(R.id.letterContent);

        // The watcher is added before loadIntentData, so recipients filled from extras or a draft
        // already enable the send button.
        recipientsEdit.addTextChangedListener(new RecipientTextWatcher());
        calculateImageSize();
        loadIntentData();
    }

    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        // A preset recipient, as when replying, hides the add-contact button and locks the field.
        if (bundle != null && bundle.containsKey("RECIPIENT_SELECTED_KEY")) {
            String replayToUserStr = bundle.getString("RECIPIENT_SELECTED_KEY");
            findViewById(R.id.addContcat).setVisibility(View.GONE);
            recipientsEdit.setEnabled(false);
            displayRecipients(replayToUserStr);

            //已选收件人过来，是新邮件
            isNewMail = 1;
        }

        if (bundle != null && bundle.containsKey("LETTER_SUPERID_KEY")) {
            superId = bundle.getInt("LETTER_SUPERID_KEY");
        }

        // Checked last, so a draft clears isNewMail even if a recipient was preset; if the draft
        // JSON fails to parse, isNewMail keeps its earlier value.
        if (bundle != null && bundle.containsKey("LETTERBOX_DRAFT_KEY")) {
            String draftLetterJsonStr = bundle.getString("LETTERBOX_DRAFT_KEY");
            JSONObject draftLetterJson = null;
            try {
                draftLetterJson = new JSONObject(draftLetterJsonStr);
                loadDraft(draftLetterJson);

                //草稿过来
                isNewMail = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void createExitDialog() {
        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(this);
        builder.setTitle("写邮件");
        builder.setMessage("是否保存草稿？");
        // Saving a draft runs the same upload and submit path as sending, only with mailStatus 0.
        builder.setPositiveButton("保存草稿",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mailStatus = 0;
                        startUpload();
                    }
                });

        // Leaves the screen without saving; nothing is sent.
        builder.setNegativeButton("删除草稿",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        exitDialog = builder.create();
    }

    public String getToUserIds() {
        return toUserIds;
    }

    /**
     * Fills the form from a draft object with optional mails, recipients and attaches parts, and
     * nothing is applied unless mails is present. Attachment URLs are kept as they are, and
     * startUpload later skips uploading them because they start with http.
     */
    private void loadDraft(JSONObject draftLetter) {
        JSONArray recipients = null;
        JSONObject mail = null;
        JSONArray attaches = null;
        if (draftLetter.has("recipients")) {
            recipients = draftLetter.optJSONArray("recipients");
        }

        if (draftLetter.has("mails")) {
            mail = draftLetter.optJSONObject("mails");
        }

        if (draftLetter.has("attaches")) {
            attaches = draftLetter.optJSONArray("attaches");
        }

        if (mail != null) {
            subjectEdit.setText(mail.optString("title"));
            contentEdit.setText(mail.optString("content"));
            mailId = mail.optInt("id");
            if (recipients != null) {
                applyRecipients(recipients);
            }

            if (attaches != null) {
                List<String> attachesList = new ArrayList<>();
                for (int i = 0; i < attaches.length(); i++) {
                    JSONObject imageJson = attaches.optJSONObject(i);
                    if (imageJson.has("imgUrl")) {
                        String imageUrl = imageJson.optString("imgUrl");
                        attachesList.add(imageUrl);
                    }
                }

                addImages(attachesList);
            }
        }
    }

    /**
     * Converts draft recipients, whose user id is under toUser, into the {nickName, id} form that
     * displayRecipients reads; entries without a nickName are dropped.
     */
    private void applyRecipients(JSONArray recipients) {
        JSONArray resultJsonArray = new JSONArray();
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject user = recipients.optJSONObject(i);
            if (user != null && user.has("nickName")) {
                JSONObject fromUser = new JSONObject();
                try {
                    fromUser.put("nickName", user.optString("nickName"));
                    fromUser.put("id", user.optInt("toUser"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resultJsonArray.put(fromUser);
            }
        }

        displayRecipients(resultJsonArray.toString());
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.addContcat), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.addAttch), "iconfont_pelbevio.ttf");
    }

    /**
     * Splits the screen width among maxImageCount thumbnails after removing the outer margin on
     * both sides and the padding on both sides of each picture. With a width of 1080, a margin of
     * 16 and a padding of 4: (1080 - 32 - 24) / 3 = 341 pixels each.
     */
    private void calculateImageSize() {
        int imageLayoutMargin = (int) getResources().getDimension(R.dimen.listview_item_layout_padding);
        imagePadding = (int) getResources().getDimension(R.dimen.scaleImage_padding);
        imageLayoutMargin = imageLayoutMargin * 2;
        int totalPadding = imagePadding * (maxImageCount * 2);
        DisplayMetrics dp = getResources().getDisplayMetrics();
        imageSize = (dp.widthPixels - imageLayoutMargin - totalPadding) / maxImageCount;
    }

    /**
     * Limits the picker to the free slots: with 1 picture shown and a maximum of 3 it allows 2,
     * and with 3 it only shows a toast. Results come back to onActivityResult with request code 1.
     */
    private void openPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setShowCamera(true);
        intent.setShowGif(true);
        int imagesCount = imageContainer.getChildCount();
        if (imagesCount >= maxImageCount) {
            Toast.makeText(this, "最多只能上传" + maxImageCount + "张图片！", Toast.LENGTH_SHORT).show();
        } else if (imagesCount == 0) {
            intent.setPhotoCount(maxImageCount);
            startActivityForResult(intent, 1);
        } else {
            intent.setPhotoCount(maxImageCount - imagesCount);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * A single path is inserted at index 0, in front of existing pictures; several paths are
     * placed after the current children, starting at getChildCount.
     */
    private void addImages(List<String> imgPaths) {
        if (imgPaths.size() == 1) {
            addImageView(0, imgPaths.get(0));
            imagePaths.add(imgPaths.get(0));
        } else {
            int index = imageContainer.getChildCount();
            for (final String path : imgPaths) {
                addImageView(index++, path);
                imagePaths.add(path);
            }
        }
    }

    /**
     * The close button removes both the path from imagePaths and the thumbnail from the row,
     * keeping the two in step.
     */
    private RelativeLayout createImageItemView(final String path) {
        final RelativeLayout lv = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_group_images, null);
        View closeView = lv.findViewById(R.id.image_close);
        closeView.setTag(lv.getTag());
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePaths.remove(path);
                imageContainer.removeView(lv);
            }
        });
        return lv;
    }

    @Override
    public void showFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped) { //fragment not in back stack, create it.
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, backStateName);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    /**
     * Builds a square thumbnail of imageSize, padded on both sides, that opens a full-screen
     * ImagePagerFragment of that one picture when tapped; the screen position and size let the
     * pager animate from the thumbnail. The view joins the row 200 ms after this call, so
     * getChildCount does not count it until then.
     */
    private void addImageView(final int index, final String path) {
        final RelativeLayout imageLayout = createImageItemView(path);
        final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.edit_imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> list = new ArrayList<>();
                list.add(path);
                int[] screenLocation = new int[2];
                v.getLocationOnScreen(screenLocation);
                imagePagerFragment = ImagePagerFragment.newInstance(list, 1, screenLocation, imageView.getWidth(), imageView.getHeight());
                showFragment(imagePagerFragment);
            }
        });
        com.bumptech.glide.Glide.with(this).load(path).crossFade().centerCrop().override(imageSize, imageSize).into(imageView);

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
     * Parses a JSON array of {nickName, id} objects into comma-joined names for the field and
     * comma-joined ids for toUserIds; e.g. [{nickName: Ann, id: 5}, {nickName: Bo, id: 7}] gives
     * "Ann,Bo" and "5,7". An empty array or unparsable text clears both, while selectedRecipients
     * keeps its old value, and setting the text fires RecipientTextWatcher.
     */
    private void displayRecipients(String contactJsonStr) {
        StringBuffer contactContext = new StringBuffer();
        StringBuffer contactParame = new StringBuffer();
        JSONArray contacts;
        try {
            contacts = new JSONArray(contactJsonStr);
            if (contacts != null && contacts.length() > 0) {
                this.selectedRecipients = contacts;
                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject contact = contacts.optJSONObject(i);
                    String contactName = contact.optString("nickName");
                    String contactId = contact.optString("id");
                    contactContext.append(contactName).append(",");
                    contactParame.append(contactId).append(",");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // drop the trailing comma, if any
        this.toUserIds = contactParame.length() > 0 ? contactParame.substring(0, contactParame.length() - 1) : "";
        this.recipientsEdit.setText(contactContext.length() > 0 ? contactContext.substring(0, contactContext.length() - 1) : "");
    }

    /**
     * Send is allowed only while the recipients field shows at least one name.
     */
    private void updateSendButton() {
        if (this.recipientsEdit != null) {
            boolean hasRecipients = !TextUtils.isEmpty(this.recipientsEdit.getText());
            this.sendButton.setEnabled(hasRecipients);
        }
    }

    /**
     * The key is the chat OSS directory with the user id in place of useId, followed by the
     * current timestamp and .jpg.
     */
    private String generateObjectKey() {
        String mediaFileName = FriendlyDateUtils.currentTimestamp() + ".jpg";
        String chatOSSDir = CacheDirs.ossChatDir.replace("useId", "" + getUserId());
        String objectKey = chatOSSDir + mediaFileName;
        return objectKey;
    }

    /**
     * Adds the public URL of the uploaded object. Once the count reaches the number of pending
     * paths, it moves on to submitMail, which uses runOnUiThread and so can be called from any
     * thread.
     */
    public void onUploadSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
        uploadedCount++;
        String attachPathInOss = ossClient.presignPublicObjectURL(OssClientManager.bucketName, putObjectRequest.getObjectKey());
        attachPaths.append(attachPathInOss).append(",");
        if (pendingUploadPaths.size() == uploadedCount) {
            setProgressText(mailStatus == 1 ? "正在发送信件" : "正在保存草稿");
            submitMail();
        }
    }

    /**
     * Drops the whole submit by closing the progress dialog and clearing the upload state. The new
     * pendingUploadPaths list no longer matches the list held by the worker thread, so its loop
     * stops after the current upload.
     */
    public void onUploadFailure(PutObjectRequest putObjectRequest, ClientException ossClientException, ServiceException ossServiceException) {
        dismissProgressDialog();
        uploadedCount = 0;
        attachPaths = new StringBuffer();
        pendingUploadPaths = new ArrayList<>();
    }

    /**
     * Posts the form together with attachPaths to saveMail; superId and mailNum go as empty
     * strings when 0, and attaches loses its trailing comma.
     */
    private void submitMail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject parames = getUserParams();
                try {
                    parames.put("superId", superId == 0 ? "" : superId);
                    parames.put("mailNum", mailId == 0 ? "" : mailId);
                    parames.put("toUsers", toUserIds);
                    parames.put("title", subjectEdit.getText().toString());
                    parames.put("content", contentEdit.getText().toString());
                    parames.put("attaches", attachPaths.length() > 0 ? attachPaths.substring(0, attachPaths.length() - 1) : "");
                    parames.put("mailStatus", mailStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpClient.send("https://app.example/index/saveMail.jspx", parames, new HttpClient.HttpCallback(getApplicationContext()) {

                    @Override
                    public void onResponse(Object object) {
                        handleResponse((JSONObject) object);
                    }

                    public void handleResponse(JSONObject response) {
                        dismissProgressDialog();
                        if (response.has("status")) {
                            int status = response.optInt("status");
                            // Status 0 counts as success: the activity shows the server message,
                            // reports RESULT_OK and closes. Other statuses only close the progress
                            // dialog, leaving the form open.
                            if (status == 0) {
                                if (response.has("msg")) {
                                    Toast.makeText(getApplicationContext(), response.optString("msg"), Toast.LENGTH_SHORT).show();
                                }

                                // Only a sent letter is broadcast, not a draft.
                                if (mailStatus == 1) {
                                    broadcastMailSaved();
                                }
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void handleError(Request request, JSONObject error) {
                        super.handleError(request, error);
                        dismissProgressDialog();
                        // Closing the exit dialog returns the user to the form after a failed send
                        // or save.
                        if (exitDialog != null && exitDialog.isShowing()) {
                            exitDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Request request, Exception exception) {
                        dismissProgressDialog();
                        if (exitDialog != null && exitDialog.isShowing()) {
                            exitDialog.dismiss();
                        }
                    }
                });
                // Upload state is reset right after send returns, without waiting for the reply,
                // so a later submit starts from empty lists.
                uploadedCount = 0;
                attachPaths = new StringBuffer();
                pendingUploadPaths = new ArrayList<>();
            }
        });
    }

    /**
     * Tells listeners of CircleFragment.actionNewMail that a letter went out, with the recipient
     * ids as an extra.
     */
    private void broadcastMailSaved() {
        Intent intent = new Intent(CircleFragment.actionNewMail);
        intent.putExtra(CircleFragment.recipientsExtra, getToUserIds());
        sendBroadcast(intent);
    }

    /**
     * Splits imagePaths: local files go to pendingUploadPaths for upload, and remote URLs go
     * straight into attachPaths. It appends to both, so both must have been reset since the last
     * submit.
     */
    public List<String> collectUploadPaths() {
        for (String imagePath : imagePaths) {
            if (!isRemoteUrl(imagePath)) {
                pendingUploadPaths.add(imagePath);
            } else {
                attachPaths.append(imagePath).append(",");
            }
        }

        return pendingUploadPaths;
    }

    /**
     * Anything starting with http, including https, counts as remote.
     */
    private boolean isRemoteUrl(String imagePath) {
        return imagePath.startsWith("http") || imagePath.startsWith("https");
    }

    /**
     * With no pictures, or only remote ones, this goes straight to submitMail. Otherwise the
     * worker thread waits for each upload to finish before starting the next, and the last success
     * triggers submitMail. Without an OSS client it closes the progress dialog and stops.
     */
    private void startUpload() {
        ossClient = OssClientManager.getOssClient();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
                if (imagePaths != null && imagePaths.size() > 0) {
                    final List<String> needUploadImages = collectUploadPaths();
                    if (needUploadImages.size() > 0) {
                        // Uploads run one after another off the UI thread. A failure replaces
                        // pendingUploadPaths, which ends this loop.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (String uploadFilePath : needUploadImages) {
                                    PutObjectRequest putObjectRequest = new PutObjectRequest(OssClientManager.bucketName, generateObjectKey(), uploadFilePath);
                                    if (ossClient != null) {
                                        OSSAsyncTask<PutObjectResult> ossAsyncTask = ossClient.asyncPutObject(putObjectRequest, LetterSubmitActivity.this);
                                        ossAsyncTask.waitUntilFinished();
                                        if (pendingUploadPaths != needUploadImages) {
                                            break;
                                        }
                                    } else {
                                        dismissProgressDialog();
                                        break;
                                    }
                                }
                            }
                        }).start();
                    } else {
                        submitMail();
                    }
                } else {
                    submitMail();
                }
            }
        });
    }

    /**
     * More than maxImageCount pictures in one result are rejected with a toast, and none of them
     * are added.
     */
    private void handlePickedPhotos(Intent data) {
        if (data != null) {
            ArrayList<String> imgPaths = data.getStringArrayListExtra("SELECTED_PHOTOS");
            int imgPathCount = imgPaths.size();
            if (imgPathCount != 0) {
                if (imgPathCount > maxImageCount) {
                    Toast.makeText(LetterSubmitActivity.this, "最多只能上传" + maxImageCount + "张图片！", Toast.LENGTH_SHORT).show();
                } else {
                    addImages(imgPaths);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, so nothing happens; otherwise
        // only the first result decides whether the picker opens.
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == permissionRequestCode) {
            boolean hasReadStoragePermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (hasReadStoragePermission) {
                openPhotoPicker();
            } else {
                Toast.makeText(this, R.string.picker_photo_permissionDenied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Code 1 is the photo picker and code 2 the recipient picker, matching the
            // startActivityForResult calls.
            if (requestCode == 1) {
                if (data != null) {
                    handlePickedPhotos(data);
                }
            } else if (requestCode == 2) {
                if (data != null) {
                    String contactJsonStr = data.getStringExtra("RECIPIENT_SELECTED_KEY");
                    displayRecipients(contactJsonStr);
                }
            }
        }
    }

    /**
     * On Android 6.0 and later, missing storage and camera permissions are requested together, and
     * the picker opens from onRequestPermissionsResult. If all of them are already granted, or on
     * older versions where they are granted at install, the picker opens at once.
     */
    private void requestPhotoPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            List<String> permissions = new ArrayList<>();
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
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            } else {
                openPhotoPicker();
            }
        } else {
            openPhotoPicker();
        }
    }

    /**
     * The save-draft dialog comes first: for a new letter with both a subject and recipients, it
     * shows even when a picture is open full screen. Otherwise an open picture closes with its
     * exit animation and a back-stack pop, and in any other case the activity finishes without
     * saving.
     */
    private void handleBackPress() {
        if (isNewMail != 0 && !TextUtils.isEmpty(subjectEdit.getText()) && !TextUtils.isEmpty(recipientsEdit.getText())) {
            exitDialog.show();
        } else if (imagePagerFragment != null && imagePagerFragment.isVisible()) {
            imagePagerFragment.runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private JSONArray getSelectedRecipients() {
        return selectedRecipients;
    }

    @Override
    public void onClick(View v) {
        // Send sets mailStatus to 1 before startUpload; the contact button opens the picker with
        // the current recipients so the choice can be edited.
        switch (v.getId()) {
            case R.id.id_fa_back:
                handleBackPress();
                break;
            case R.id.action:
                mailStatus = 1;
                startUpload();
                break;
            case R.id.addContcat:
                Intent intent = new Intent(getApplicationContext(), RecipientPickerActivity.class);
                if (getSelectedRecipients() != null) {
                    intent.putExtra("RECIPIENT_SELECTED_KEY", getSelectedRecipients().toString());
                }
                startActivityForResult(intent, 2);
                break;
            case R.id.addAttch:
                requestPhotoPermissions();
                break;
        }
    }

    /**
     * Rechecks the send button after every change to the recipients text.
     */
    class RecipientTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSendButton();
        }
    }
}
