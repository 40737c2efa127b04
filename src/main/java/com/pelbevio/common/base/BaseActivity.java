/*
 * Base class for the app's screens. A subclass sets its layout and then calls initActivity. That
 * call tints the status bar on KitKat, builds a blocking progress dialog and loads the logged-in
 * user from UserSession. It then runs the subclass's initViews and initTitleBar hooks, in that
 * order. Loading the user fills userInfo and a shared userParams JSON object that holds userId and
 * token, which subclasses read and extend as request parameters. The class also offers helpers for
 * fragment navigation, snackbar notices, swapping a content view for an error view chosen by
 * exception type, and reading photo-picker permission results.
 */
package com.pelbevio.common.base;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.common.R;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.common.util.SystemBarTintManager;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widgets.TSnackbar;

import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    private AppDatabaseHelper appManager;
    private PrefsHelper appDelegate;
    protected ProgressDialog progressDialog;
    /**
     * 当前登录用户信息
     */
    private JSONObject userInfo;
    /**
     * Request parameters built from userInfo. getUserParams returns this same instance, so any key
     * a subclass adds, such as page, stays in place for later requests.
     */
    private JSONObject userParams;

    /**
     * 默认入口
     */
    public void initActivity() {
        // The progress dialog is built before initViews, so a subclass can show it from there.
        setTranslucentStatus(true);//状态栏透明
        initProgressDialog();
        // initUserData ends the process when no user is logged in, so initViews and initTitleBar
        // run only for a logged-in user.
        initUserData();
        initViews();
        initTitleBar();
    }

    public abstract void initViews();

    public abstract void initTitleBar();

    /**
     * Empty default so subclasses that register this activity as a click listener override it only
     * when they handle clicks.
     */
    @Override
    public void onClick(View v) {

    }

    //状态栏透明和间距处理
    private void setTranslucentStatus(boolean on) {
        // 4.4版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Runs only on API 19 and 20; from Lollipop on this method does nothing. The
            // translucent flag and the tint manager together put a PrimaryDark tint under the
            // status bar.
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            // When on is true, FLAG_TRANSLUCENT_STATUS is set with OR. When false, only that bit
            // is cleared with AND NOT, and the other window flags are left as they were.
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // enable navigation bar tint
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.PrimaryDark);//染色
        }
    }

    /**
     * 获取用户登录信息
     *
     * @return 用户登录信息
     */
    public JSONObject getUserInfo() {
        return userInfo;
    }

    /**
     * 初始化数据
     */
    public void initUserData() {
        this.appManager = AppDatabaseHelper.getInstance();
        // The cast needs the application object to be a MyApplication; otherwise a
        // ClassCastException is thrown here.
        this.appDelegate = ((MyApplication) getApplication()).getGlobalCache();
        userInfo = UserSession.getUserInfo();
        userParams = new JSONObject();
        if (userInfo != null) {
            // opt returns null for a missing key, and put with a null value removes the key. So a
            // userInfo without a token leaves userParams without one instead of failing.
            try {
                userParams.put("userId", userInfo.opt("userId"));
                userParams.put("token", userInfo.opt("token"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Ends the whole process, not just this activity, when UserSession returns no user.
            java.lang.System.exit(0);//未登录则退出
        }
    }

    protected void initProgressDialog() {
        this.progressDialog = new ProgressDialog(this);
        // This must run after the dialog is created, because setProgressText skips silently while
        // progressDialog is null.
        setProgressMessage(com.pelbevio.R.string.progressDialogMsg);
        // The dialog is indeterminate and cannot be cancelled, so the back key does not close it
        // and it stays until dismissProgressDialog is called.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    protected void showProgressDialog() {
        // There is no null check here, so initProgressDialog must have run first.
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Set progress' message
     *
     * @param message
     */
    protected void setProgressMessage(int message) {
        setProgressText(getString(message));
    }

    /**
     * Set progress' message
     *
     * @param message
     */
    protected void setProgressText(CharSequence message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public AppDatabaseHelper getAppManager() {
        return appManager;
    }

    public PrefsHelper getAppDelegate() {
        return appDelegate;
    }

    public void showFragment(Fragment fragment) {
        final String backStateName = fragment.getClass().getName();
        final FragmentManager manager = getSupportFragmentManager();
        // The fragment's class name serves as both back-stack name and tag. With flags 0, the back
        // stack is popped down to the latest entry with that name, which stays on top. When that
        // succeeds, the passed instance is discarded and the existing one is shown.
        final boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
        //if the fragment was not popped, add it
        if (!fragmentPopped) {
            // Otherwise the new instance replaces whatever fills the content root and is pushed
            // under its class name.
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(android.R.id.content, fragment, backStateName);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }


    /**
     * 意见反馈
     *
     * @param message     反馈提示消息
     * @param noticeLevel 反馈消息级别
     */
    public void showSnackbar(int message, int noticeLevel) {
        // The snackbar is anchored to the view found by R.id.toolbar in the current layout.
        final TSnackbar snackbar = TSnackbar.make(findViewById(R.id.toolbar), message, 0);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#F4F4F4"));
        TextView textView = (TextView) snackbarView.findViewById(com.pelbevio.R.id.snackbar_text);
        // Levels 0 and 1 share the same grey text and level 2 uses a reddish color. Any other
        // value keeps the snackbar's default text color.
        switch (noticeLevel) {
            case 0:
                textView.setTextColor(Color.parseColor("#666666"));
                break;
            case 1:
                textView.setTextColor(Color.parseColor("#666666"));
                break;
            case 2:
                textView.setTextColor(Color.parseColor("#d3321b"));
                break;
            default:
                break;
        }
        snackbar.show();
    }

    public JSONObject getUserParams() {
        return userParams;
    }

    /**
     * 显示空数据错误提示
     *
     * @param isShow 是否显示
     */
    public void toggleErrorView(boolean isShow, View currentView) {
        // EmptyDataException selects the empty-data message in showErrorView; when isShow is false
        // the exception is not looked at.
        showErrorView(isShow, currentView, new EmptyDataException());
    }

    public String getNickName() {
        // Returns null only when there is no user; a missing key gives optString's default
        // instead.
        return userInfo != null ? userInfo.optString("nickName") : null;
    }

    public String getHeadImageUrl() {
        return userInfo != null ? userInfo.optString("headImageUrl") : null;
    }

    public int getUserId() {
        // Gives 0 both when there is no user and when userId is missing or not numeric, because
        // optInt defaults to 0.
        return userInfo != null ? userInfo.optInt("userId") : 0;
    }


    public void showErrorView(boolean isShow, View currentView, Exception e) {
        // Does nothing at all when the current layout has no errorTips view, whatever isShow and
        // currentView are.
        View errorView = findViewById(com.pelbevio.R.id.errorTips);
        if (errorView != null) {
            if (isShow) {
                int errorId;
                // Checks run in this order: unknown host means no network, InterruptedIOException
                // (which covers socket timeouts) means timeout, then JSON parse error, then empty
                // data. Any other exception, including null, gets the server-busy message.
                if (e instanceof UnknownHostException)
                    errorId = R.string.noNetwork;
                else if (e instanceof InterruptedIOException)
                    errorId = R.string.requestTimeout;
                else if (e instanceof JSONException)
                    errorId = R.string.dataParseException;
                else if (e instanceof EmptyDataException)
                    errorId = com.pelbevio.R.string.nothing;
                else
                    errorId = R.string.serverBusy;
                // currentView is set to GONE so the error view takes its space; the else branch
                // reverses both.
                currentView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                TextView errorText = (TextView) errorView.findViewById(com.pelbevio.R.id.errorText);
                errorText.setText(errorId);
            } else {
                errorView.setVisibility(View.GONE);
                currentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * After a photo-picker permission request: the storage permissions decide whether the picker
     * may open, and a denied camera only leaves the picker's camera out, with a toast saying so.
     */
    protected boolean photoPickerPermitted(String[] permissions, int[] grantResults) {
        // Starts true only when there are results, so an empty array, as from a cancelled request,
        // returns false.
        boolean granted = grantResults.length > 0;
        boolean cameraDenied = false;
        // Example: permissions {CAMERA, WRITE_EXTERNAL_STORAGE} with results {DENIED, GRANTED}
        // leave granted true and cameraDenied true, so the toast shows and true is returned. A
        // denied storage permission makes the result false whatever the camera did.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Indexes permissions with the same i as grantResults, so the two arrays must line
                // up.
                if (Manifest.permission.CAMERA.equals(permissions[i])) {
                    cameraDenied = true;
                } else {
                    granted = false;
                }
            }
        }
        if (granted && cameraDenied) {
            Toast.makeText(this, R.string.record_video_permissionDenied, Toast.LENGTH_SHORT).show();
        }
        return granted;
    }
}
