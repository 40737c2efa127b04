/*
 * Receives cumulative bytes read, the total length, and whether the stream has ended.
 */
package com.pelbevio.common.util;

public interface ProgressListener {

    void update(long bytesRead, long contentLength, boolean done);
}
