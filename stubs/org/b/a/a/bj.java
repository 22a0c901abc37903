// Stand-in for the billing library's loaded inventory products (obfuscated name org.b.a.a.bj), one
// product per type ("subs", "inapp").
package org.b.a.a;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class bj {
    private final Map<String, bi> products = new HashMap<>();

    void put(bi product) {
        products.put(product.type, product);
    }

    /**
     * The product of the type; a type that was not configured answers an empty product.
     */
    public bi a(String type) {
        bi product = products.get(type);
        if (product == null) {
            product = new bi(type, Collections.<ck>emptyList(), Collections.<bs>emptyList());
        }
        return product;
    }
}
