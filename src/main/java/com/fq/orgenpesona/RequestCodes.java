package com.fq.orgenpesona;

/**
 * Hands out request codes for PendingIntents, a fresh one on each call.
 */
public final class RequestCodes {
    private static int lastCode = 0;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++lastCode;
    }
}
