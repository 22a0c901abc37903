// Stand-in for the billing library's SKU details (obfuscated name org.b.a.a.ck): the SKU id (b) and
// its display price (c).
package org.b.a.a;

public class ck {
    public final String b;
    public final String c;

    public ck(String id, String price) {
        this.b = id;
        this.c = price;
    }
}
