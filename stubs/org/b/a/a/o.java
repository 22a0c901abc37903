// Stand-in for the billing library's public-key provider (obfuscated name org.b.a.a.o).
// The app's LicenseKeyProvider extends it; the billing client stand-in neither keeps the provider
// nor asks it for the key, because it verifies no purchase signatures.
package org.b.a.a;

public abstract class o {
    public abstract String a();
}
