/*
 * Outcome of an upload as one of four codes with an optional message, plus shared SUCCESS and
 * EXISTS instances.
 */
package com.zenrinex.sharewx.b;

public class UploadResult {

    /**
     * These come before the codes, which still works: the CODE_ values are compile-time constants,
     * so they are set when these instances are built.
     */
    public static UploadResult SUCCESS = new UploadResult(UploadResult.CODE_SUCCESS);
    public static UploadResult EXISTS = new UploadResult(UploadResult.CODE_EXISTED);
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_CANCELLED = 1;
    public static final int CODE_FAILED = 2;
    public static final int CODE_EXISTED = 4;

    public int code;
    public String message;

    public UploadResult(int code) {
        this.code = code;
    }

    public UploadResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public boolean isCancelled() {
        return code == CODE_CANCELLED;
    }

    public boolean isExists() {
        return code == CODE_EXISTED;
    }
}
