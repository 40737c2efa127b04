/*
 * Collects user feedback text and posts it to the server together with a device description. A
 * watcher on the text field is given the send button and updates the character count on each
 * change. Tapping send rejects empty text with a toast; otherwise it adds the device string and
 * content to the user parameters and sends them through HttpClient. A reply without an "error" key
 * closes the screen and toasts the server's "msg"; an error reply toasts its "error" text, and a
 * failed request toasts a server-busy message.
 */
package com.pelbevio.me.aboutme;

import okhttp3.Request;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.EnableOnInputWatcher;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionActivity extends BaseActivity {

    private TextView backButton;
    private EditText opinionEdit;
    private TextView lengthText;
    TextView sendButton;

    /**
     * Joins a fixed prefix, the app version, brand, model and OS release with underscores; version
     * 2.1 on brand B, model M1, release 9 ends in "2.1_B_M1_9".
     */
    private String phoneInfo = "childcareapp_andorid_" + MyApplication.appVersionName + "_" + Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinion);
        super.initActivity();
    }

    @Override
    public void initViews() {
        // Id_Fa_Back 返回
        backButton = (TextView) findViewById(R.id.id_fa_back);
        backButton.setOnClickListener(this);

        //id_fa_send 提交
        sendButton = (TextView) findViewById(R.id.id_fa_send);
        sendButton.setOnClickListener(this);

        //意见反馈内容
        opinionEdit = (EditText) findViewById(R.id.id_editText_opinionContext);
        // The callback writes opinionEdit's current length into lengthText; typing "abc" shows 3.
        opinionEdit.addTextChangedListener(new EnableOnInputWatcher(sendButton, new EnableOnInputWatcher.TextChangeCallback() {
            @Override
            public void onChanged() {
                lengthText.setText(String.valueOf(opinionEdit.length()));
            }
        }));

        //意见反馈内容长度
        lengthText = (TextView) findViewById(R.id.id_text_contextLenght);
    }

    @Override
    public void initTitleBar() {
        // backButton must already have been assigned by initViews before this runs.
        IconFontUtil.setIconFont(this, backButton, "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            //返回
            case R.id.id_fa_back:
                onBackPressed();
                break;
            //提交
            case R.id.id_fa_send:
                submitOpinion();
                break;

            default:
                break;
        }
    }

    private void submitOpinion() {
        // Both null and zero-length text count as empty, so nothing is sent.
        if (TextUtils.isEmpty(opinionEdit.getText())) {
            Toast.makeText(OpinionActivity.this, "意见内容不可为空！", Toast.LENGTH_SHORT).show();
        } else {
            sendOpinion();
        }
    }

    private void sendOpinion() {

        try {
            // Both fields go into the object returned by getUserParams, which is fetched again as
            // the request body below.
            getUserParams().put("phoneType", phoneInfo);
            getUserParams().put("content", opinionEdit.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://https.childcare-app.example/user/suggest.jspx", getUserParams(), new HttpClient.HttpCallback(this) {

            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }
            public void handleResponse(JSONObject result) {
                // Success is judged only by the absence of an "error" key.
                if (result != null && !result.has("error")) {
                    OpinionActivity.this.onBackPressed();
                    // The application context is used because the activity has just been asked to
                    // close.
                    Toast.makeText(OpinionActivity.this.getApplicationContext() , result.optString("msg"), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(OpinionActivity.this.getApplicationContext(), result != null ? result.optString("error") : null, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void handleError(Request request, JSONObject result) {
                super.handleError(request, result);
            }

            @Override
            public void onError(Request request, Exception e) {
                // Network or parsing failures end here; the user sees only a generic busy message.
                e.printStackTrace();
                Toast.makeText(OpinionActivity.this.getApplicationContext(), "服务器繁忙!", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
