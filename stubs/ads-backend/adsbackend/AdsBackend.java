/*
 * Stand-in for the ads backend (https://api.ads-backend.example/cloudlauncher/getlist), an ad
 * service that can't be had here: an HTTPS server on this machine that serves the list it is
 * given. The app reaches it with its URL unchanged: the build points the host name at 127.0.0.1
 * (-Djdk.net.hosts.file) and has the JVM trust this server's certificate (-Djavax.net.ssl.trustStore).
 */
package adsbackend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdsBackend {
    /** The key pair that the build makes for the backend's host name. */
    public static final File KEYSTORE = new File("target/ads-backend.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer mServer;

    /** Serves body as the list on 127.0.0.1:443. */
    public AdsBackend(String body) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        mServer.createContext("/cloudlauncher/getlist", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Serves the JSON file that args[0] names, until the process is stopped. */
    public static void main(String[] args) throws Exception {
        new AdsBackend(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }
}
