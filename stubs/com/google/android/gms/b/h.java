// Stand-in for the analytics library's exception hit builder (obfuscated name
// com.google.android.gms.b.h): a(description), a(fatal).
package com.google.android.gms.b;

public class h extends HitBuilder<h> {
    public h() {
        super("exception");
    }

    public h a(String description) {
        return set("&exd", description);
    }

    public h a(boolean fatal) {
        return set("&exf", fatal ? "1" : "0");
    }
}
