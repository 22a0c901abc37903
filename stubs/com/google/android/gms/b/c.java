// Stand-in for the analytics library's entry point (obfuscated name com.google.android.gms.b.c):
// a(context) gives the instance, a(configResId) a tracker.
package com.google.android.gms.b;

import android.content.Context;

public class c {
    private static c instance;

    final Context context;

    private c(Context context) {
        this.context = context;
    }

    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public l a(int configResId) {
        return new l(configResId);
    }
}
