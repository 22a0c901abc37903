/*
 * Formats exception descriptions for analytics crash hits. Each description is the cause's simple
 * class name, the best matching stack frame, and the thread name with its digits masked.
 */
package com.calnorel.gusher;

import android.content.Context;

import com.google.android.gms.analytics.StandardExceptionParser;

import java.util.Collection;

public class CrashReporter extends StandardExceptionParser {
    public CrashReporter(Context context, Collection<String> prefixes) {
        super(context, prefixes);
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        // Cause and frame both come from getCause, so the printed frame belongs to the throwable
        // whose name is printed.
        return getDescription(getCause(throwable), getBestStackTraceElement(getCause(throwable)), threadName);
    }

    @Override
    protected String getDescription(Throwable throwable, StackTraceElement element, String threadName) {
        StringBuilder builder = new StringBuilder();
        builder.append(throwable.getClass().getSimpleName());
        if (element != null) {
             builder.append(String.format(
                     " at %s.%s(SourceFile:%s)",
                     element.getClassName(),
                     element.getMethodName(),
                     element.getLineNumber()));
        }
        if (threadName != null) {
            // Each digit run becomes XX, so "pool-3-thread-12" gives " {pool-XX-thread-XX}" and
            // reports from numbered threads share one description.
            builder.append(String.format(" {%s}", threadName.replaceAll("\\d+", "XX")));
        }
        return builder.toString();
    }
}
