// Stand-in for the analytics library's hit builder base (com.google.android.gms.b): collects the
// fields of one hit; a() returns them as a map.
package com.google.android.gms.b;

import java.util.HashMap;
import java.util.Map;

public abstract class HitBuilder<T extends HitBuilder<T>> {
    final Map<String, String> fields = new HashMap<>();

    HitBuilder(String hitType) {
        fields.put("&t", hitType);
    }

    @SuppressWarnings("unchecked")
    T set(String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
        return (T) this;
    }

    /**
     * Sets custom dimension number index.
     */
    public T a(int index, String dimension) {
        return set("&cd" + index, dimension);
    }

    public Map<String, String> a() {
        return new HashMap<>(fields);
    }
}
