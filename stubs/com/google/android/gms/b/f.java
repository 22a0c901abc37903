// Stand-in for the analytics library's screen-view hit builder (obfuscated name
// com.google.android.gms.b.f).
package com.google.android.gms.b;

public class f extends HitBuilder<f> {
    public f() {
        super("screenview");
    }
}
