// Stand-in for the billing library's billing client (obfuscated name org.b.a.a.f). There is no store
// behind it: every inventory it loads holds no SKU prices and no purchases, so the app stays unpaid.
// Only a test may put a purchase into it, with setTestPurchase. The context and key provider handed
// in are not kept, and the key provider is never asked for its key.
package org.b.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class f {
    private static final List<String> testPurchaseTypes = new ArrayList<>();
    private static final List<bs> testPurchases = new ArrayList<>();

    public f(Context context, o keyProvider) {
    }

    /**
     * For tests only: records a PURCHASED purchase of the SKU (product type "subs" or "inapp")
     * made at the given time, which every later inventory load answers.
     */
    public static synchronized void setTestPurchase(String type, String sku, long time) {
        testPurchaseTypes.add(type);
        testPurchases.add(new bs(sku, time, bt.PURCHASED));
    }

    /**
     * For tests only: forgets the purchases set with setTestPurchase.
     */
    public static synchronized void clearTestPurchases() {
        testPurchaseTypes.clear();
        testPurchases.clear();
    }

    /**
     * Loads the configured products: no SKU details, and only the test purchases of configured
     * SKUs.
     */
    synchronized bj load(br config) {
        bj products = new bj();
        for (Map.Entry<String, List<String>> entry : config.skus().entrySet()) {
            List<bs> purchases = new ArrayList<>();
            for (int i = 0; i < testPurchases.size(); i++) {
                bs purchase = testPurchases.get(i);
                if (testPurchaseTypes.get(i).equals(entry.getKey()) && entry.getValue().contains(purchase.a)) {
                    purchases.add(purchase);
                }
            }
            products.put(new bi(entry.getKey(), new ArrayList<ck>(), purchases));
        }
        return products;
    }
}
