/*
 * Wraps an OkHttp response body so that each read reports cumulative progress to a
 * ProgressListener. Content type and length pass straight through. source() wraps the inner source
 * once and reuses that buffered source afterwards.
 */
package com.pelbevio.common.util;

import okhttp3.ResponseBody;
import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Created once and cached, so repeated source() calls share one byte counter instead of
        // restarting it.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            // Running total across all reads through this wrapper.
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // super.read(...) returns the number of bytes read, or -1 if the source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // Called on every read, including the final -1 read, which reports done with an
                // unchanged total; contentLength can be -1 when the length is unknown.
                progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                return bytesRead;
            }
        };
    }
}
