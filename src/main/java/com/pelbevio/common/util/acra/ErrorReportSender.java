/*
 * Sends crash reports collected by ACRA to a remote endpoint as a JSON body. send gathers the user
 * id and token when a stored user exists, a fixed platform tag and the report text, then posts
 * them through the app's HttpClient. The response callback ignores the reply body and prints
 * transport exceptions. buildReportContent flattens the report into one "FIELD=value" line for
 * each configured field.
 */
package com.pelbevio.common.util.acra;

import okhttp3.Request;

import android.content.Context;

import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.manager.UserSession;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReportSender implements ReportSender {

    @Override
    public void send(final Context context, CrashReportData errorContent) throws ReportSenderException {
        // If a JSONException occurs, filling stops at that point, but the request is still sent
        // with whatever was already put.
        JSONObject parames = new JSONObject();
        try {
            // getUserInfo parses the stored user again on each call. Without a logged-in user the
            // report carries no user id or token.
            if (UserSession.getUserInfo() != null) {
                parames.put("userId", UserSession.getUserInfo().optString("userId"));
                parames.put("token", UserSession.getUserInfo().optString("token"));
            }
            parames.put("phoneType", "Android");
            parames.put("errMsg", buildReportContent(errorContent));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://api.example/user/errMsg.jspx", parames, new HttpClient.HttpCallback(context) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jsonObject) {
            }

            @Override
            public void handleError(Request request, JSONObject error) {
                super.handleError(request, error);
            }

            @Override
            public void onError(Request request, Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    private String buildReportContent(CrashReportData errorContent) {
        // When the configuration lists no fields, ACRA's default mail field set is used instead.
        // For example, the fields STACK_TRACE and ANDROID_VERSION give
        // "STACK_TRACE=...\nANDROID_VERSION=...\n".
        ReportField[] fields = ACRA.getConfig().getReportFields().toArray(new ReportField[0]);
        if (fields.length == 0) {
            fields = ACRAConstants.DEFAULT_MAIL_REPORT_FIELDS;
        }
        final StringBuilder builder = new StringBuilder();
        for (ReportField field : fields) {
            builder.append(field.toString()).append("=");
            builder.append(errorContent.get(field));
            builder.append('\n');
        }
        return builder.toString();
    }

}
