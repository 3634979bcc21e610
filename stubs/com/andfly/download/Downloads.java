// Stand-in for the andfly download library: task status codes, HTTP-like.
package com.andfly.download;

public class Downloads {
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_UNKNOWN_ERROR = 500;

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    /** Finished, either way: success or an error (400 and over). */
    public static boolean isStatusCompleted(int status) {
        return isStatusSuccess(status) || status >= 400;
    }
}
