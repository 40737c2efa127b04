package com.pelbevio.common.util;

import java.io.Serializable;

/**
 * 可序列化对象
 */
public class SerializableCookies implements Serializable {
    private final transient okhttp3.Cookie cookies;
    private transient okhttp3.Cookie overrideCookies;

    public SerializableCookies(okhttp3.Cookie cookies) {
        this.cookies = cookies;
    }

    public okhttp3.Cookie getBestCookies() {
        okhttp3.Cookie bestCookies = cookies;
        if (overrideCookies != null) {
            bestCookies = overrideCookies;
        }

        return bestCookies;
    }
}
