package com.pelbevio.common.util.cookie;

import a.l;
import a.m;
import a.r;

import android.content.Context;

import com.pelbevio.common.util.PersistentCookieStore;

import java.util.List;

public class PersistentCookieJar implements m {
    private PersistentCookieStore store;

    public PersistentCookieJar(Context appContext) {
        store = new PersistentCookieStore(appContext);
    }

    @Override
    public void a(r url, List<l> cookies) {
        if (cookies == null || cookies.size() <= 0) return;
        for (l item : cookies) {
            store.add(url, item);
        }
    }

    @Override
    public List<l> a(r url) {
        List<l> cookies = store.get(url);
        return cookies;
    }
}
