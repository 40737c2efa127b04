/*
 * Sends the user from a scoring task to the screen where the task can be done, chosen by the
 * task's server URL path. Two point URLs go through a network lookup of the user's class circles,
 * which opens either one circle's chat list or the circle list. Other paths map straight to an
 * activity, and unknown paths do nothing. The type constants are the task types that
 * ScoreListAdapter.isCompleted tests.
 */
package com.pelbevio.index.scores;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.index.ClassCircleActivity;
import com.pelbevio.index.dynamic.GrowthrecordActivity;
import com.pelbevio.me.UserInfoActivity;
import com.pelbevio.me.familyMembers.FamilyMembersActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreNavigator {
    /**
     * Task type that counts as completed when its num reaches its number.
     */
    public static int TYPE_COUNT = 2;
    /**
     * Task type that counts as completed when its rid is positive.
     */
    public static int TYPE_RID = 3;

    /**
     * Filled by an instance initializer on an anonymous HashMap subclass.
     */
    static Map<String, Class> ACTIVITY_BY_URL = new HashMap<String, Class>() {
        {
            put("/user/headImg.jspx", UserInfoActivity.class);
            put("/user/thirdUser.jspx", UserInfoActivity.class);
            put("/user/inviteFamily.jspx", FamilyMembersActivity.class);
            put("/index/dynamicUpDown.jspx", GrowthrecordActivity.class);
            put("/index/dynamicComment.jspx", GrowthrecordActivity.class);
            put("/index/saveDynamic.jspx", GrowthrecordActivity.class);
            put("/index/addHomeWorkPoints.jspx", ClassCircleActivity.class);
            put("/index/addCookBookPoints.jspx", ClassCircleActivity.class);
            put("/index/addHomeWorkPoints.jspx", ClassCircleActivity.class);
        }
    };
    public static void navigate(BaseActivity activity, String url) {
        // These two paths are handled by openCircleChat before any map lookup.
        if (url.equals("/index/addHomeWorkPoints.jspx") || url.equals("/index/addCookBookPoints.jspx")) {
            openCircleChat(activity);
        } else {
            Class clazz = ACTIVITY_BY_URL.get(url);
            // A path with no entry starts nothing.
            if (clazz != null) {
                Intent intent = new Intent(activity,clazz);
                activity.startActivity(intent);
            }
        }
    }

    private static void openCircleChat(final BaseActivity context) {
        HttpClient.send("https://server.example/circle/circleList.jspx",
                context.getUserParams(),
                new HttpClient.HttpCallback(context) {
                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject)o);
                    }
                    public void handleResponse(JSONObject response) {
                        int status = response.optInt("status");
                        // A non-zero status does nothing.
                        if (status == 0) {
                            JSONArray result = response.optJSONArray("myCircle");
                            if (result != null) {
                                // Exactly one circle opens its chat list, with the circle's JSON
                                // text as the circleJsonStr extra. An empty array, or two or more
                                // circles, opens the circle list instead, so only a missing
                                // myCircle array shows the toast.
                                if (result.length() == 1) {
                                    JSONObject circle = result.optJSONObject(0);
                                    Intent intent = new Intent(context,
                                            ChattingAndCameraListActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("circleJsonStr",
                                            circle.toString());
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(context, ClassCircleActivity.class);
                                    context.startActivity(intent);
                                }
                            } else {
                                // The toast reads "You have not joined any class circle".
                                Toast.makeText(context,
                                        "您还没有加入任何班级圈子",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    @Override
                    public void handleError(Request request, JSONObject error) {
                        // Defers to the base callback's error handling.
                        super.handleError(request, error);
                    }
                    @Override
                    public void onError(Request request, Exception e) {
                        // Network failures are only printed as a stack trace.
                        e.printStackTrace();
                    }
        });
    }
}
