// Stand-in for the analytics library's exception parser: getCause finds the root cause,
// getBestStackTraceElement the first stack frame whose class lies in one of the package prefixes
// (null if none), and getDescription(threadName, throwable) builds the description from them.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {
    private final List<String> prefixes = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> prefixes) {
        if (prefixes != null) {
            this.prefixes.addAll(prefixes);
        }
    }

    /**
     * The innermost cause of the throwable (the throwable itself when it has none).
     */
    protected Throwable getCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * The first frame of the throwable's stack trace in one of the package prefixes, or null.
     */
    protected StackTraceElement getBestStackTraceElement(Throwable throwable) {
        for (StackTraceElement element : throwable.getStackTrace()) {
            for (String prefix : prefixes) {
                if (element.getClassName().startsWith(prefix)) {
                    return element;
                }
            }
        }
        return null;
    }

    protected String getDescription(Throwable cause, StackTraceElement element, String threadName) {
        StringBuilder builder = new StringBuilder(cause.getClass().getSimpleName());
        if (element != null) {
            builder.append(" at ").append(element.getClassName()).append('.').append(element.getMethodName())
                    .append('(').append(element.getFileName()).append(':').append(element.getLineNumber()).append(')');
        }
        if (threadName != null) {
            builder.append(" {").append(threadName).append('}');
        }
        return builder.toString();
    }

    public String getDescription(String threadName, Throwable throwable) {
        Throwable cause = getCause(throwable);
        return getDescription(cause, getBestStackTraceElement(cause), threadName);
    }
}
