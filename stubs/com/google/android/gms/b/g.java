// Stand-in for the analytics library's event hit builder (obfuscated name com.google.android.gms.b.g):
// category and action, a(value), c(label).
package com.google.android.gms.b;

public class g extends HitBuilder<g> {
    public g(String category, String action) {
        super("event");
        set("&ec", category);
        set("&ea", action);
    }

    public g a(long value) {
        return set("&ev", Long.toString(value));
    }

    public g c(String label) {
        return set("&el", label);
    }
}
