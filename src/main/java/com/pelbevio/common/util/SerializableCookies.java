/*
 * Makes an OkHttp cookie storable with Java serialization by writing its fields one at a time and
 * building a new cookie from them on read. The wrapped cookie is transient and is absent after
 * deserialization, so the rebuilt copy is kept in a separate field. getBestCookies returns that
 * copy when it exists and the original otherwise.
 */
package com.pelbevio.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

    /** The cookie is not serializable itself, so its fields are written one by one. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order of these writes must match the order of reads in readObject exactly; changing
        // one means changing the other.
        okhttp3.Cookie cookie = getBestCookies();
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        // A non-persistent cookie is written with -1 as a marker, so on read only a persistent
        // cookie is given an expiry again.
        out.writeLong(cookie.persistent() ? cookie.expiresAt() : -1);
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
    }

    /** The final field stays empty after reading, so the cookie read back overrides it. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        okhttp3.Cookie.Builder builder = new okhttp3.Cookie.Builder()
                .name((String) in.readObject())
                .value((String) in.readObject());
        long expiresAt = in.readLong();
        if (expiresAt != -1) {
            builder.expiresAt(expiresAt);
        }
        // The domain is read here but applied last, because the host-only flag written after it
        // decides whether it goes through hostOnlyDomain or domain.
        String domain = (String) in.readObject();
        builder.path((String) in.readObject());
        if (in.readBoolean()) {
            builder.secure();
        }
        if (in.readBoolean()) {
            builder.httpOnly();
        }
        if (in.readBoolean()) {
            builder.hostOnlyDomain(domain);
        } else {
            builder.domain(domain);
        }
        overrideCookies = builder.build();
    }
}
