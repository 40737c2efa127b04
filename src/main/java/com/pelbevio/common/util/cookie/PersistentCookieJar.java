/*
 * Connects OkHttp's cookie handling to a PersistentCookieStore. Cookies from each response are
 * added to the store one by one under the response URL, and each request receives whatever the
 * store returns for its URL.
 */
package com.pelbevio.common.util.cookie;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import android.content.Context;

import com.pelbevio.common.util.PersistentCookieStore;

import java.util.List;

public class PersistentCookieJar implements CookieJar {
    private PersistentCookieStore store;

    public PersistentCookieJar(Context appContext) {
        store = new PersistentCookieStore(appContext);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Null or empty lists return early and leave the store untouched.
        if (cookies == null || cookies.size() <= 0) return;
        for (Cookie item : cookies) {
            store.add(url, item);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = store.get(url);
        return cookies;
    }
}
