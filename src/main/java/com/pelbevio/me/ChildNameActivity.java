/*
 * A screen for editing the user's child name. initViews fills the field from the cached session
 * user info, and a tap on the save text posts the new name. When the reply carries "msg", the
 * cached user info takes the child name the server returned, an "UPDATE_USER" broadcast announces
 * the change, and the screen closes. When the reply carries "error" instead, a toast shows it and
 * the screen stays open.
 */
package com.pelbevio.me;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildNameActivity extends BaseActivity{
    private       EditText   nameEdit;
    private       TextView   saveView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initActivity, so the findViewById calls in the view hooks can
        // find views once they run.
        setContentView(R.layout.activity_child_name);
        super.initActivity();
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.id_text_title)).setText(getTitle());
        nameEdit = (EditText) findViewById(R.id.childName);
        saveView = (TextView) findViewById(R.id.saveText);
        // optString yields "" when the session has no "childName", so the field starts empty
        // rather than failing.
        nameEdit.setText(UserSession.getUserInfo().optString("childName"));
        saveView.setOnClickListener(this);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyFont(this, findViewById(R.id.id_fa_back),      "iconfont_pelbevio.ttf");
        IconFontUtil.applyFont(this, findViewById(R.id.id_fa_childName),      "iconfont_pelbevio.ttf");
    }

    /**
     *  请求服务器进行数据保存
     */
    private void saveChildName() {
        final Intent mIntent = new Intent("UPDATE_USER");
        try {
            // The name goes into the object from getUserParams(), and the request below passes
            // getUserParams() again as its body.
            getUserParams().putOpt("childName", nameEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/user/childName.jspx", getUserParams(), new HttpClient.HttpCallback(this){
            @Override
            public void onResponse(Object resp) {
                handleResponse((JSONObject) resp);
            }
            public void handleResponse(JSONObject resp) {
                if(resp != null) {
                    // A reply is taken as success only if it has "msg". A reply with neither "msg"
                    // nor "error" changes nothing.
                    if(resp.has("msg")){
                        try {
                            // The cached value is the server's "childName", not the typed text. If
                            // the reply lacks it, optString stores "".
                            UserSession.saveUserInfoUnchecked(getUserInfo().putOpt("childName", resp.optString("childName")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendBroadcast(mIntent);
                        finish();
                    } else if(resp.has("error")){
                        Toast.makeText(getApplicationContext(),resp.optString("error"),Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void handleError(Request request, JSONObject result) {
                super.handleError(request, result);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                Toast.makeText(ChildNameActivity.this.getApplicationContext(), "当前无网络连接!",
                    Toast.LENGTH_SHORT).show();
            }
        });
        // The callback broadcasts this same Intent object, so the flag is on it whenever the
        // response arrives after this line.
        mIntent.putExtra("isChildNameModify", true);
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.saveText:
                saveChildName();
                break;
        }
    }
}
