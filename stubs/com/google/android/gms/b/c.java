// Stand-in for the analytics library's entry point (obfuscated name com.google.android.gms.b.c):
// a(context) gives an instance, a(configResId) a tracker.
package com.google.android.gms.b;

import android.content.Context;

public class c {
    private c() {
    }

    public static c a(Context context) {
        return new c();
    }

    public l a(int configResId) {
        return new l();
    }
}
