// Part of the local server replacements (stubs/localserver): the Twitch, Hitbox and YouTube APIs
// and Twitch chat can't be had, so test runs reach small servers on this machine instead. The
// JVM's hosts file (hosts, beside this file) maps the API host names to loopback addresses, and
// server.p12 holds a self-signed certificate for them that trust.p12 lets the client trust.
package localserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalTls {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** TLS context serving the local certificate, for HttpsServer or an SSLServerSocket. */
    public static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localserver/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** An HTTPS server on address:443 serving the local certificate, handler on path; not started. */
    public static HttpsServer https(String address, String path, HttpHandler handler)
            throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext(path, handler);
        return server;
    }
}
