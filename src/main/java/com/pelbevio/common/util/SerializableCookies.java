package com.pelbevio.common.util;

import java.io.Serializable;

/**
 * 可序列化对象
 */
public class SerializableCookies implements Serializable {
    private final transient a.l cookies;
    private transient a.l overrideCookies;

    public SerializableCookies(a.l cookies) {
        this.cookies = cookies;
    }

    public a.l getBestCookies() {
        a.l bestCookies = cookies;
        if (overrideCookies != null) {
            bestCookies = overrideCookies;
        }

        return bestCookies;
    }
}
