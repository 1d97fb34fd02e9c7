/*
 * Starts an embedded Tomcat with one TLS connector on a system-chosen port, backed by an RSA
 * keystore made with keytool, and tests that the custom protocol handler rebuilds the
 * certificate's SSL context. A log handler copies the handler's log messages into a shared list
 * that the tests check or poll. All tests share the static connector, host config and certificate.
 */
package cz.tortalin.vz.tomcat;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.util.*;
import java.util.logging.*;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.*;
import org.junit.*;

public class ReloadableHttp11NioProtocolTest {
    /**
     * Vector is synchronized, so the refresher thread can append while a test thread reads.
     */
    static List<String> logged = new Vector<>();
    static Connector connector = new Connector(ReloadableHttp11NioProtocol.class.getName());
    static SSLHostConfig host = new SSLHostConfig();
    static SSLHostConfigCertificate cert = new SSLHostConfigCertificate(host, SSLHostConfigCertificate.Type.RSA);

    @BeforeClass
    public static void start() throws Exception {
        File ks = new File("target/ks.p12").getAbsoluteFile();
        new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-keystore", ks.getPath(), "-storepass", "secret").start().waitFor();
        // The keystore doubles as trust store so HttpURLConnection accepts the self-signed
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        Logger.getLogger(ReloadableHttp11NioProtocol.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        cert.setCertificateKeystoreFile(ks.getPath());
        cert.setCertificateKeystorePassword("secret");
        host.addCertificate(cert);
        // Port 0 lets the OS pick a free port, read back with getLocalPort.
        connector.setPort(0);
        connector.setProperty("SSLEnabled", "true");
        connector.addSslHostConfig(host);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(ks.getParent());
        // Creates the default host; with no webapp deployed, any request gets 404.
        tomcat.getHost();
        tomcat.setConnector(connector);
        tomcat.start();
    }

    @Test
    public void servesHttps() throws Exception {
        URL url = new URL("https://localhost:" + connector.getLocalPort() + "/");
        assertEquals(404, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    @Test
    public void reloadsOnDemand() {
        SSLContext before = cert.getSslContext();
        ((ReloadableHttp11NioProtocol) connector.getProtocolHandler()).reloadSslHostConfigs();
        assertNotSame(before, cert.getSslContext());
        assertTrue(logged.contains("Reloading TLS configiguration"));
    }

    @Test(timeout = 10000)
    public void reloadsInBackgroundPastAFailure() throws Exception {
        Thread refresher = ((ReloadableHttp11NioProtocol) connector.getProtocolHandler()).refresher;
        SSLContext before = cert.getSslContext();
        cert.setCertificateKeystorePassword("wrong");
        // Interrupting wakes the refresher to try a reload; with the wrong password the test waits
        // for the failure message and expects the old context kept.
        refresher.interrupt();
        while (!logged.contains("Problem while reloading.")) Thread.sleep(50);
        assertSame(before, cert.getSslContext());
        cert.setCertificateKeystorePassword("secret");
        refresher.interrupt();
        while (cert.getSslContext() == before) Thread.sleep(50);
        // Destroying a fresh connector should end its refresher thread, so join returns before the
        // timeout.
        ReloadableHttp11NioProtocol protocol = new ReloadableHttp11NioProtocol();
        new Connector(protocol).destroy();
        protocol.refresher.join();
    }
}
