/*
 * Wraps another exception and forwards message and stack trace calls to it, so logs show the
 * wrapped failure rather than this wrapper.
 */
package com.vivo.adloadsdk.loader;

import java.io.PrintWriter;

public class PluginLoadException extends Exception {
    public Exception cause;

    public PluginLoadException(Exception cause) {
        this.cause = cause;
    }

    public String getMessage() {
        return cause.getMessage();
    }

    public StackTraceElement[] getStackTrace() {
        return cause.getStackTrace();
    }

    public void printStackTrace() {
        cause.printStackTrace();
    }

    public void printStackTrace(PrintWriter s) {
        cause.printStackTrace(s);
    }

}
