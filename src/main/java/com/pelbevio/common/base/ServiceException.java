/*
 * Unchecked exception with no message; toggleErrorView shows serverBusy for it.
 */
package com.pelbevio.common.base;

public class ServiceException extends RuntimeException {
    public ServiceException() {
        super();
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
