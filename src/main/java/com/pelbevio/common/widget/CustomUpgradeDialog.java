/*
 * Shows an app-upgrade prompt built from a version-info JSON object and, when the user accepts,
 * downloads the package and hands it to the system installer. getInstance stores the JSON in a
 * static field and returns one shared instance; the JSON supplies updateDesc for the message,
 * ifForce for which buttons are enabled, and downloadUrl for the download. onCreateView wires the
 * buttons and requests storage permission; the positive button calls updateDownLoad, which swaps
 * the message for a progress bar and fetches the file with OkHttp. A finished write runs
 * installApk on the UI thread, which launches the installer and then calls killApp on the host
 * MainActivity.
 */
package com.pelbevio.common.widget;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.util.ProgressListener;
import com.pelbevio.common.util.ProgressResponseBody;
import com.pelbevio.common.widgets.NumberProgressBar;
import com.pelbevio.login.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomUpgradeDialog extends DialogFragment {

    public static final String TAG = "CustomUpgradeDialog_tag";
    private static final String KEY_CONTENT = "CustomUpgradeDialog:Content";
    /**
     * Static, so every caller shares it and each getInstance call replaces it; onCreate can also
     * restore it from saved state.
     */
    private static JSONObject mVersionInfo;
    /**
     * Created once when the class loads; getInstance always returns this object, so setters called
     * on it carry over to later showings.
     */
    private static CustomUpgradeDialog ourInstance = new CustomUpgradeDialog();

    private DialogInterface.OnClickListener mOnClickListener;
    /**
     * Set in onAttach by a cast, so a host that is not a MainActivity throws ClassCastException
     * there.
     */
    private MainActivity mContext;
    private String mTitle;
    private String mMessage;
    private TextView mTextViewMessage;
    private Button mPositiveButton;
    private Button mNegativeButton;
    private NumberProgressBar numberProgressBar;
    /**
     * Download target. While it is null, onResponse treats the download as failed instead of
     * saving anything.
     */
    private File apkFile = null;
    /**
     * Request code for the storage permission request. The result goes to the activity's
     * permission callback, not to this class, and setApkFile is how a file can be supplied
     * afterwards.
     */
    private int ACCESS_FINE_UPGRADE_APK_WRITE_REQUEST_CODE = 0;


    /**
     * Replaces the shared version info on every call and returns the same shared instance.
     */
    public static CustomUpgradeDialog getInstance(JSONObject versionInfo) {
        mVersionInfo = versionInfo;
        return ourInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, such as apkFile and the listener, across
        // configuration changes. Not being cancelable leaves the buttons as the only way to close
        // the dialog.
        super.setRetainInstance(true);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        getVersionInfoFromSaveState(savedInstanceState);
    }

    protected void getVersionInfoFromSaveState(Bundle savedInstanceState) {
        // Only a bundle that holds KEY_CONTENT overwrites the version info. A parse error is
        // printed and leaves the previous static value in place.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            try {
                mVersionInfo = new JSONObject(savedInstanceState.getString(KEY_CONTENT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The JSON is stored as a string so getVersionInfoFromSaveState can rebuild it when the
        // fragment is recreated.
        if (outState != null && mVersionInfo != null) {
            outState.putString(KEY_CONTENT, mVersionInfo.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_upgrade_dialog, null);
        if (view != null) {
            mPositiveButton = (Button) view.findViewById(R.id.positiveButton);
            mNegativeButton = (Button) view.findViewById(R.id.negativeButton);
            TextView title = (TextView) view.findViewById(com.pelbevio.common.R.id.title);
            mTextViewMessage = (TextView) view.findViewById(R.id.message);
            if (title != null && !TextUtils.isEmpty(mTitle)) {
                title.setText(mTitle);
            }
            // With version info, a present and nonempty updateDesc is shown. If the key is absent,
            // mMessage is shown instead. A present but empty updateDesc leaves the layout's own
            // text.
            if (mTextViewMessage != null && mVersionInfo != null) {
                if (mVersionInfo.has("updateDesc")) {
                    String updateDesc = mVersionInfo.optString("updateDesc");
                    if (!TextUtils.isEmpty(updateDesc)) {
                        mTextViewMessage.setText(updateDesc);
                    }
                } else {
                    if (!TextUtils.isEmpty(mMessage)) {
                        mTextViewMessage.setText(mMessage);
                    }
                }
            } else {
                // Reached when there is no version info, so the built-in default message is shown.
                mTextViewMessage.setText(R.string.upgrade_defaultMessage);
            }
            if (mPositiveButton != null) {
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without version info there is nothing to download, so accepting just
                        // closes the dialog. Otherwise the listener is told first, then the button
                        // is disabled and greyed so the download cannot be started twice.
                        if (mVersionInfo == null) {
                            getDialog().dismiss();
                        } else {
                            if (mOnClickListener != null) {
                                mOnClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                            }
                            mPositiveButton.setEnabled(false);
                            mPositiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                            updateDownLoad();
                        }
                    }
                });
            }
            if (mNegativeButton != null) {
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnClickListener != null) {
                            // The listener is notified before the dismiss, so it still receives
                            // the open dialog.
                            mOnClickListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                        }
                        getDialog().dismiss();
                    }
                });
            }
            // Permission is only requested when ifForce is present; without it apkFile stays null
            // unless setApkFile supplies one. When ifForce is true, the negative button is
            // disabled and greyed, so the dialog can only be accepted. When it is false, both
            // buttons are enabled.
            if (mVersionInfo != null && mVersionInfo.has("ifForce")) {
                boolean ifForce = mVersionInfo.optBoolean("ifForce");
                if (mPositiveButton != null && mNegativeButton != null) {
                    requestWritePermission();//请求写入文件
                    if (ifForce) {
                        mPositiveButton.setEnabled(ifForce);
                        mNegativeButton.setEnabled(!ifForce);
                        mNegativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                    } else {
                        mPositiveButton.setEnabled(!ifForce);
                        mNegativeButton.setEnabled(ifForce ? false : true);
                    }
                }
            }
        }
        return view;
    }

    /**
     * 请求存储读写权限
     */
    private void requestWritePermission() {
        // From API 23, storage access is granted at runtime. If it is missing it is requested and
        // apkFile stays null for now. If it is already granted, or below 23 where the manifest
        // grant applies, apkFile is taken from CacheDirs at once.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasWriteContactsPermission = ContextCompat.checkSelfPermission(mContext, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<>();
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty() && permissions.size() > 0) {
                ActivityCompat.requestPermissions(mContext, permissions.toArray(new String[permissions
                        .size()]), ACCESS_FINE_UPGRADE_APK_WRITE_REQUEST_CODE);
            } else {
                apkFile = CacheDirs.getApkFile();
            }
        } else {
            apkFile = CacheDirs.getApkFile();
        }
    }

    public File getApkFile() {
        return apkFile;
    }

    public void setApkFile(File apkFile) {
        this.apkFile = apkFile;
    }

    /**
     * 禁用立即升级按钮
     */
    public void disableUpgrade() {
        // Greys out the positive button only while no apk file is set. It uses mPositiveButton
        // directly, so onCreateView must have run first.
        if (apkFile == null) {
            mPositiveButton.setEnabled(false);
            mPositiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
        }
    }

    public void setDialogOnClickListener(DialogInterface.OnClickListener dialogOnClickListener) {
        this.mOnClickListener = dialogOnClickListener;
    }

    private String getOSSDownLoadUrl() {
        // Needs non-null version info; the positive button checks for it before updateDownLoad
        // gets here.
        return mVersionInfo.optString("downloadUrl");
    }

    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;

        if (Build.VERSION.SDK_INT < 24) {
            data = Uri.fromFile(apkFile);
        } else {
            data = FileProvider.getUriForFile(mContext, "com.pelbevio.fileprovider", apkFile);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Read permission on the content URI lets the installer open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(data, "application/vnd.android.package-archive");

        // The dialog is closed and the installer launched before killApp runs on the host.
        getDialog().dismiss();
        startActivity(intent);
        mContext.killApp();
    }


    public void updateDownLoad() {
        // Needs the view from onCreateView. The message text is removed, and a progress bar
        // running 0 to 100 with a 2dp reached-bar height takes its place.
        LinearLayout view = (LinearLayout) getView().findViewById(R.id.content);
        TextView text = (TextView) view.findViewById(R.id.message);
        view.removeView(text);
        numberProgressBar = new NumberProgressBar(mContext);
        numberProgressBar.setReachedBarColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        numberProgressBar.setReachedBarHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics()));
        numberProgressBar.setMax(100);
        view.addView(numberProgressBar);
        // The listener fires while onResponse reads the body on OkHttp's worker thread, so updates
        // are posted to the UI thread. The percentage is computed in long before the cast, e.g.
        // 512000 of 2048000 bytes gives 25. A contentLength of 0 or less skips the update and so
        // avoids dividing by zero.
        final ProgressListener progressListener = new ProgressListener() {
            @Override
            public void update(final long bytesRead, final long contentLength, boolean done) {

                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contentLength > 0) {
                            int downFileSize = (int) (bytesRead * 100 / contentLength);
                            numberProgressBar.setProgress(downFileSize);
                        }
                    }
                });
            }
        };


        // The interceptor wraps each response body in a ProgressResponseBody, so every read of the
        // body reports bytes to the listener.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                })
                .build();

        Request httpRequest = new Request.Builder()
                .url(getOSSDownLoadUrl())
                .build();
        // enqueue runs the call off the UI thread, and both callbacks arrive there too, which is
        // why UI changes go through runOnUiThread.
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("failure");
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress bar is removed if it is still attached, and the positive
                        // button is re-enabled so the user can try again; the removed message text
                        // is not put back.
                        ViewGroup content = (ViewGroup) numberProgressBar.getParent();
                        if (content != null) {
                            content.removeView(numberProgressBar);
                        }
                        mPositiveButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;


                try {
                    is = response.body().byteStream();

                    if (apkFile != null) {
                        fos = new FileOutputStream(apkFile);
                    } else {
                        // Storage is not granted yet, so there is no file to save to.
                        throw new IOException("no apk file");
                    }
                    // Copies the body to the file in 2 KB chunks; each read advances the progress
                    // bar.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                } catch (IOException e) {
                    // Any I/O error, including a missing apkFile, takes the same failure path and
                    // returns before the install.
                    onFailure(call, e);
                    return;
                } finally {
                    // The nested finally closes the input stream even if closing the output stream
                    // throws.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                }
                // Runs only after the file is fully written and closed. installApk touches the
                // dialog and starts an activity, so it is posted to the UI thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installApk();
                    }
                });
            }
        });
    }

    public void setTitle(String title) {
        // Only read in onCreateView, so it must be set before the dialog's view is created.
        this.mTitle = title;
    }

    public void setMessage(String message) {
        // With the view present, the text changes at once, and an empty message falls back to the
        // default string. Before that, the value is kept for onCreateView, where a present
        // updateDesc takes precedence.
        this.mMessage = message;
        if (mTextViewMessage != null) {
            if (!TextUtils.isEmpty(message)) {
                mTextViewMessage.setText(message);
            } else {
                mTextViewMessage.setText(R.string.upgrade_defaultMessage);
            }
        }
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        // Writes the same field as setDialogOnClickListener, so whichever is called last wins.
        this.mOnClickListener = onClickListener;
    }
}
