// Stand-in for the billing library's purchase (obfuscated name org.b.a.a.bs): the SKU, the purchase
// time in ms (d) and the state (e).
package org.b.a.a;

public class bs {
    public final String a;
    public final long d;
    public final bt e;

    public bs(String sku, long time, bt state) {
        this.a = sku;
        this.d = time;
        this.e = state;
    }
}
