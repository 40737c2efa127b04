package com.pelbevio.common.util;

import a.aa;
import a.t;

import b.c;
import b.e;
import b.h;
import b.l;
import b.r;

import java.io.IOException;

/**
 * Wraps responseBody so every read reports progress to progressListener. The other overrides
 * delegate unchanged.
 */
public class ProgressResponseBody extends aa {

    private final aa responseBody;
    private final ProgressListener progressListener;
    private e bufferedSource;

    public ProgressResponseBody(aa responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public t a() {
        return responseBody.a();
    }

    @Override
    public long b() {
        return responseBody.b();
    }

    @Override
    public e c() {
        // Wrapped once and cached, so all readers share one source and one running total.
        if (bufferedSource == null) {
            bufferedSource = l.a(wrapSource(responseBody.c()));
        }
        return bufferedSource;
    }

    private r wrapSource(r source) {
        return new h(source) {
            long totalBytesRead = 0L;

            @Override
            public long a(c sink, long byteCount) throws IOException {
                long bytesRead = super.a(sink, byteCount);
                // super.a(...) returns the number of bytes read, or -1 if the source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // Reported on every read, including the final -1 read where done is true.
                progressListener.update(totalBytesRead, responseBody.b(), bytesRead == -1);
                return bytesRead;
            }
        };
    }
}
