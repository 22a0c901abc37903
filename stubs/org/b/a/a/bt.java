// Stand-in for the billing library's purchase state (obfuscated name org.b.a.a.bt).
package org.b.a.a;

public enum bt {
    PURCHASED
}
