package com.pelbevio.common.util;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cookie store kept per host in memory and in SharedPreferences, so cookies outlive the process.
 * Each host's cookies are saved as a JSON array of their Set-Cookie text.
 */
public class PersistentCookieStore {
    private static final String PREFS_NAME = "pelbevio_cookies";

    private final SharedPreferences prefs;
    private final Map<String, Map<String, Cookie>> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String host = entry.getKey();
            HttpUrl url = HttpUrl.parse("https://" + host + "/");
            if (url == null || !(entry.getValue() instanceof String)) continue;
            Map<String, Cookie> hostCookies = new LinkedHashMap<>();
            try {
                JSONArray array = new JSONArray((String) entry.getValue());
                for (int i = 0; i < array.length(); i++) {
                    Cookie cookie = Cookie.parse(url, array.getString(i));
                    if (cookie != null) hostCookies.put(cookieKey(cookie), cookie);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cookies.put(host, hostCookies);
        }
    }

    private static String cookieKey(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }

    /**
     * Saves the cookie under the url's host; a cookie that has already expired removes the stored
     * one of the same name, domain and path.
     */
    public synchronized void add(HttpUrl url, Cookie cookie) {
        String host = url.host();
        Map<String, Cookie> hostCookies = cookies.get(host);
        if (hostCookies == null) {
            hostCookies = new LinkedHashMap<>();
            cookies.put(host, hostCookies);
        }
        if (cookie.expiresAt() <= System.currentTimeMillis()) {
            hostCookies.remove(cookieKey(cookie));
        } else {
            hostCookies.put(cookieKey(cookie), cookie);
        }
        save(host, hostCookies);
    }

    /**
     * Cookies stored for the url's host that match the url and have not expired.
     */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        Map<String, Cookie> hostCookies = cookies.get(url.host());
        if (hostCookies == null) return result;
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (String key : new ArrayList<>(hostCookies.keySet())) {
            Cookie cookie = hostCookies.get(key);
            if (cookie.expiresAt() <= now) {
                hostCookies.remove(key);
                changed = true;
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        if (changed) save(url.host(), hostCookies);
        return result;
    }

    private void save(String host, Map<String, Cookie> hostCookies) {
        JSONArray array = new JSONArray();
        for (Cookie cookie : hostCookies.values()) {
            array.put(cookie.toString());
        }
        prefs.edit().putString(host, array.toString()).apply();
    }
}
