/*
 * Maps profile section types to the Android view ids of their editable fields and filters the raw
 * profile JSON by section. Each view id comes from a resource name built as type + "_" + key,
 * looked up with getIdentifier in the app package; for example, "cover" and "phone" give
 * "cover_phone". getInstance keeps one helper per Context and builds the id table in its
 * constructor, and containsViewId checks membership in that table.
 */
package com.pelbevio.index.kindergarten;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KindergartenProfileHelper {
    private Context context;

    public static String[] baseInfoKeys = {
            "name", "adress", "phone", "bigImg"
    };

    public static String[] summaryKeys = {
            "summary"
    };

    public static String[] allProfileKeys = {
            "name", "adress", "phone", "bigImg", "summary"
    };

    public static String[] listItemKeys = {
            "id", "title", "description", "filePath"
    };

    public static String[] certKeys = {"title", "description", "filePath"};

    /**
     * Keyed by the five section types. Each list holds the ids for that type's keys, with 0 for
     * any name that has no id resource.
     */
    private Map<String, List<Integer>> viewKeysByType = null;

    private static KindergartenProfileHelper instance = null;

    private KindergartenProfileHelper(Context context) {
        this.context = context;
        initViewKeys();
    }

    /**
     * Singleton per Context: a call with another Context (a new profile screen) replaces it.
     */
    public static KindergartenProfileHelper getInstance(Context mContext) {
        if (instance == null || instance.context != mContext) {
            instance = new KindergartenProfileHelper(mContext);
        }
        return instance;
    }

    public static boolean isListType(String type) {
        // A null type throws NullPointerException; any code other than the three gives false.
        return type.equals("cert") || type.equals("teacher") || type.equals("student");
    }

    public static JSONArray getIntrosList(JSONObject data) {
        JSONArray introsList = null;
        if (data != null) {
            introsList = data.optJSONArray("introsList");
        }

        return introsList;
    }

    // type 只能是 cert,student,teacher中的一个
    public static JSONArray getIntrosByType(String typeCode, JSONObject data) {
        JSONArray certData = null;
        JSONArray instrosList = getIntrosList(data);
        // Returns null when data or its "introsList" is missing, but an empty array when the list
        // exists with no element of the matching "type". Elements that are not objects are
        // skipped.
        if (instrosList != null) {
            certData = new JSONArray();
            for (int i = 0; i < instrosList.length(); i++) {
                JSONObject instro = instrosList.optJSONObject(i);
                if (instro != null) {
                    String type = instro.optString("type");
                    if (type.equals(typeCode)) {
                        certData.put(instro);
                    }
                }
            }
        }
        return certData;
    }

    public Context getContext() {
        return context;
    }

    private void initViewKeys() {
        viewKeysByType = new HashMap<>();
        viewKeysByType.put("cover", buildKeyIds("cover", baseInfoKeys));
        viewKeysByType.put("profile", buildKeyIds("profile", summaryKeys));
        viewKeysByType.put("cert", buildKeyIds("cert", certKeys));
        viewKeysByType.put("student", buildKeyIds("student", certKeys));
        viewKeysByType.put("teacher", buildKeyIds("teacher", certKeys));
    }

    private List buildKeyIds(String type, String[] names) {
        List imageKeys = new ArrayList<>();
        for (String name : names) {
            imageKeys.add(getViewId(type, name));
        }
        return imageKeys;
    }

    public boolean containsViewId(String type, int viewId) {
        boolean contains = false;
        if (context != null && viewKeysByType != null) {
            List<Integer> keyList = viewKeysByType.get(type);
            // type must be one of the five keys built in initViewKeys. Any other type gives a null
            // list, and contains then throws NullPointerException.
            contains = keyList.contains(viewId);
        }

        return contains;
    }

    public int getViewId(String type, String name) {
        // getIdentifier returns 0 when no id resource has that name, and 0 is also returned when
        // there is no Context.
        return context == null ? 0 : context.getResources().getIdentifier(buildViewKey(type, name), "id", context.getPackageName());
    }

    private String buildViewKey(String type, String name) {
        return !TextUtils.isEmpty(type) && !TextUtils.isEmpty(name) ? type + "_" + name : null;
    }
}
