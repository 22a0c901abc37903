// Stand-in for the billing library's product of one type in an inventory (obfuscated name
// org.b.a.a.bi): its SKU details and its purchases.
package org.b.a.a;

import java.util.Collections;
import java.util.List;

public class bi {
    final String type;
    private final List<ck> skus;
    private final List<bs> purchases;

    bi(String type, List<ck> skus, List<bs> purchases) {
        this.type = type;
        this.skus = Collections.unmodifiableList(skus);
        this.purchases = Collections.unmodifiableList(purchases);
    }

    /**
     * Purchases of this product type.
     */
    public List<bs> a() {
        return purchases;
    }

    /**
     * True when the SKU has a purchase in the PURCHASED state.
     */
    public boolean a(String sku) {
        for (bs purchase : purchases) {
            if (purchase.a.equals(sku) && purchase.e == bt.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * SKU details (with prices) known for this product type.
     */
    public List<ck> b() {
        return skus;
    }
}
