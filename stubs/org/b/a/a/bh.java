// Stand-in for the billing library's inventory callback (obfuscated name org.b.a.a.bh): receives the
// loaded products.
package org.b.a.a;

public interface bh {
    void a(bj products);
}
