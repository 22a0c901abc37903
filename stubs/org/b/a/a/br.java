// Stand-in for the billing library's product configuration (obfuscated name org.b.a.a.br): the SKU
// ids per product type.
package org.b.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class br {
    private final Map<String, List<String>> skus = new LinkedHashMap<>();

    public static br a() {
        return new br();
    }

    public br a(String type, List<String> skuIds) {
        skus.put(type, new ArrayList<>(skuIds));
        return this;
    }

    Map<String, List<String>> skus() {
        return Collections.unmodifiableMap(skus);
    }
}
