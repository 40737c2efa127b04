package com.pelbevio.common.base;

/**
 * Signals that there is no data to show.
 */
public class EmptyDataException extends RuntimeException {
    /**
     * toggleErrorView maps this type to the empty-data message; the message is always null.
     */
    public EmptyDataException() {
        super();
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
