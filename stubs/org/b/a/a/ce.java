// Stand-in for the billing library's request listener (obfuscated name org.b.a.a.ce): one callback
// for a result, one for a failure with the billing response code.
package org.b.a.a;

public interface ce<R> {
    void a(R result);

    void a(int response, Exception e);
}
