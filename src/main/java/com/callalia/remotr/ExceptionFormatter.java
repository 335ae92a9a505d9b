/*
 * Builds a one-line description by following the cause chain to its end, then adding the first
 * stack frame whose class starts with one of the app's package prefixes. If no frame matches, the
 * location part is left out, e.g. "NullPointerException {main}".
 */
package com.callalia.remotr;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Describes an exception for analytics: the root cause's class, the first stack frame from the
 * app's own packages, and the thread, e.g. "IllegalStateException (@VideoDecoder:step:230) {main}".
 */
public final class ExceptionFormatter {
    /**
     * Holds the prefixes in order: the app's own package first, then any extra packages. The first
     * prefix that matches a frame is the one used.
     */
    private final ArrayList<String> packages = new ArrayList<>();

    public ExceptionFormatter(Context context, Collection<String> additionalPackages) {
        packages.add(context.getPackageName());
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
        // The label lets the inner match leave both loops, so only the topmost matching frame is
        // reported.
        frames:
        for (StackTraceElement e : t.getStackTrace()) {
            for (String p : packages) {
                if (e.getClassName().startsWith(p)) {
                    String cls = e.getClassName();
                    // Keeps only the text after the last dot. "com.x.Outer$Inner" becomes
                    // "Outer$Inner", so nested classes keep their outer name.
                    sb.append(" (@").append(cls.substring(cls.lastIndexOf('.') + 1)).append(':')
                            .append(e.getMethodName()).append(':').append(e.getLineNumber()).append(')');
                    break frames;
                }
            }
        }
        return sb.append(" {").append(threadName).append('}').toString();
    }
}
