/*
 * Base for the app's fragments. onCreate runs initUser, which takes the shared preferences from
 * MyApplication, builds a byte-sized LRU cache, copies the session user and builds authParams from
 * its userId and token, and ends the process when there is no user. onActivityCreated then calls
 * the subclass's initViews and initData, and onDestroyView calls releaseResources, so subclasses
 * get a fixed setup and teardown order. toggleErrorView swaps a content view with the layout's
 * errorTips view and picks the message from the exception type.
 */
package com.pelbevio.common.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.common.util.manager.UserSession;

import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    public static int STATE_NONE = 0;
    public static int STATE_LOADING = 1;
    public static int STATE_DONE = 2;

    /**
     * Created in initUser, so it is null until onCreate has run; entries are measured by sizeOf
     * against cacheSize.
     */
    public android.support.v4.util.LruCache<Object, Object> cache;
    /**
     * 5 * 1024 * 1024 = 5,242,880, read as bytes because sizeOf returns byte estimates.
     */
    private final int cacheSize = 5 * 1024 * 1024;   // 5MB
    private String className;
    private JSONObject userInfo;
    private JSONObject authParams;
    private PrefsHelper globalCache;

    private String tag;

    public BaseFragment() {
        super();
        className = getClass().getSimpleName();
    }

    public PrefsHelper getGlobalCache() {
        return globalCache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onActivityCreated, so cache, globalCache, userInfo and authParams are set
        // before initViews and initData.
        initUser();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews runs first so views exist before initData fills them; getView is already set
        // here because onCreateView has returned.
        initViews();
        initData();
    }

    /**
     * TabPagerAdapter shows this value as the page title.
     */
    public String getTitle() {
        return tag;
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    public String getNickName() {
        if (userInfo != null) {
            // optString gives an empty string when the key is absent; null comes only when there
            // is no user.
            return userInfo.optString("nickName");
        }

        return null;
    }

    public JSONObject getAuthParams() {
        return authParams;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseResources();
    }

    protected void initUser() {
        // The application object must be MyApplication, or the cast throws ClassCastException.
        globalCache = ((MyApplication) getContext().getApplicationContext()).getGlobalCache();

        cache = new android.support.v4.util.LruCache<Object, Object>(cacheSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                if (value instanceof Bitmap) {
                    return ((Bitmap) value).getByteCount();
                } else if (value instanceof byte[]) {
                    return ((byte[]) value).length;
                } else if (value instanceof CharSequence) {
                    return ((CharSequence) value).length() * 2;
                } else if (value instanceof JSONObject) {
                    return value.toString().length() * 2;
                }
                return 1;
            }
        };

        userInfo = UserSession.getUserInfo() != null ? UserSession.getUserInfo() : null;
        // authParams is never null after initUser; opt returns null for a missing field, and put
        // with a null value removes the key, so absent fields are simply left out.
        authParams = new JSONObject();
        if (userInfo != null) {
            try {
                authParams.put("userId", userInfo.opt("userId"));
                authParams.put("token", userInfo.opt("token"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // no logged-in user: quit the process
            System.exit(0);
        }
    }

    /**
     * Called from onActivityCreated, once the view exists.
     */
    public abstract void initViews();

    public abstract void initData();

    /**
     * Called from onDestroyView.
     */
    public abstract void releaseResources();

    /**
     * The default exception selects the "nothing" message.
     */
    public void toggleErrorView(boolean isShow, View targetView) {
        toggleErrorView(isShow, targetView, new EmptyDataException());
    }

    /**
     * Does nothing when the fragment has no view yet or its layout has no errorTips view. For
     * example, a SocketTimeoutException is an InterruptedIOException and shows requestTimeout;
     * anything unmatched shows serverBusy.
     */
    public void toggleErrorView(boolean isShow, View targetView, Exception exception) {
        View rootView = getView();
        if (rootView != null) {
            View errorView = getView().findViewById(R.id.errorTips);
            if (errorView != null) {
                if (isShow) {
                    int errorMsgId;
                    if (exception instanceof UnknownHostException) {
                        errorMsgId = com.pelbevio.common.R.string.noNetwork;
                    } else if (exception instanceof InterruptedIOException) {
                        errorMsgId = com.pelbevio.common.R.string.requestTimeout;
                    } else if (exception instanceof JSONException) {
                        errorMsgId = com.pelbevio.common.R.string.dataParseException;
                    } else if (exception instanceof EmptyDataException) {
                        errorMsgId = com.pelbevio.R.string.nothing;
                    } else {
                        errorMsgId = com.pelbevio.common.R.string.serverBusy;
                    }
                    targetView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    // errorTips must contain an errorText TextView, or the cast or setText fails.
                    TextView errorMsgView = (TextView) errorView.findViewById(R.id.errorText);
                    errorMsgView.setText(errorMsgId);
                } else {
                    errorView.setVisibility(View.GONE);
                    targetView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
