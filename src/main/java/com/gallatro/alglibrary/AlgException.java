/*
 * Unchecked error that the SDK passes to callers and to init callbacks. It keeps either the given
 * message or one derived from a wrapped throwable, and it exposes that throwable separately.
 */
package com.gallatro.alglibrary;

import java.net.UnknownHostException;

public class AlgException extends RuntimeException {

    private String message;

    private Throwable throwable;

    public AlgException(String detailedMessage) {
        super(detailedMessage);
        this.message = detailedMessage;
    }

    public AlgException(Throwable throwable) {
        // The cause is stored only in this field and is not passed to super, so getCause() stays
        // null. A null throwable fails at getMessage and falls back to the fixed unknown-error
        // text.
        this.throwable = throwable;
        try {
            if (throwable instanceof UnknownHostException) {
                this.message = "请检查网络连接";
            } else {
                this.message = throwable.getMessage();
            }
        } catch (Exception e) {
            this.message = "未知错误";
            e.printStackTrace();
        }
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
