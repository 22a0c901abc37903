/*
 * Supplies the billing client's license key string by combining the stored Base64 key with
 * expectedClass through BillingHelper.xorBase64Strings.
 */
package com.calnorel.gusher;

final class LicenseKeyProvider extends org.b.a.a.o {
    @Override
    public String a() {
        // Passed as the encoded argument, so it is Base64-decoded and repeated across the much
        // longer key.
        String expectedClass = "IllegalArgumentException";
        String key = "Ettfo5lNqAKM/DPCMsqotysiIlrcgKZAnomncHnGxMapIlwYl1isaLhlNsjm6d+C/ES2/d2RkRSgTNDHArC28ZHDmdbDSlSREN7Qf4lqj8N9syx12ML//1lwEhHVcwULJcTzOiUQI1s2zYC/psfARV49P0grJOWXdSfe0M0yfDyrAbeLLMYB7MJuWeAW29yPoBOLJOuEDIWO5QfcQD5yveX/xXEgcOqVa60AxAwBQnQ61kAcP5tD38LzaCrwEnF2KpDnauWHHmMiJ5lkDiEowAvV4fLmNinfGVvJw5NDXSU+dPuwrjPvjBe+GANQKZyn0Kk1JXJnEEFn8FXc1YAeeBhMIVecNYg7rjwT46ZCkkaECUSozIxLb0K56MrNuQzmfVtdgKlB";
        return BillingHelper.xorBase64Strings(key, expectedClass);
    }
}
