/*
 * Wraps Tomcat's NIO HTTP/1.1 protocol so a background thread, started on construction, reloads
 * its endpoint's TLS host configurations every fourteen hours and logs each attempt.
 */
package cz.tortalin.vz.tomcat;

import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.net.AbstractJsseEndpoint;

public class ReloadableHttp11NioProtocol extends Http11NioProtocol {
    private static final Log log = LogFactory.getLog(ReloadableHttp11NioProtocol.class);
    /**
     * 14 × 60 × 60 × 1000 = 50,400,000 ms; the product is computed in int and fits before widening
     * to long.
     */
    private static final long REFRESH_TIME = 14 * 60 * 60 * 1000;
    RefreshSslConfigThread refresher;
    private volatile boolean destroyed;

    public ReloadableHttp11NioProtocol() {
        // The first reload runs at once, not after one interval.
        refresher = new RefreshSslConfigThread(this.getEndpoint(), this);
        refresher.setDaemon(true);
        refresher.start();
    }

    @Override
    public void destroy() throws Exception {
        destroyed = true;
        refresher.interrupt();
        super.destroy();
    }

    /**
     * Reloads the TLS settings.
     */
    @Override
    public void reloadSslHostConfigs()
    {
        super.reloadSslHostConfigs();
        log.info("Reloading TLS configiguration");
    }

    class RefreshSslConfigThread extends Thread {
        AbstractJsseEndpoint abstractJsseEndpoint = null;
        Http11NioProtocol protocol = null;

        public RefreshSslConfigThread(AbstractJsseEndpoint abstractJsseEndpoint, Http11NioProtocol protocol) {
            this.abstractJsseEndpoint = abstractJsseEndpoint;
            this.protocol = protocol;
        }

        // TODO zni≈æit load na file system na hodnotu z configu
        @Override
        public void run() {
            while(true) {
                try {
                    // Calls the endpoint directly, so the override above and its log line are
                    // bypassed.
                    abstractJsseEndpoint.reloadSslHostConfigs();

                    // TODO zmenit na debug
                    log.info("Config Updated");
                } catch (Exception e) {
                    // Catching here keeps one failed reload from ending the loop.
                    log.error("Problem while reloading.", e);
                }

                try {
                    Thread.sleep(REFRESH_TIME);
                } catch (InterruptedException e) {
                    // An interrupt cuts one wait short, or ends the loop after destroy().
                    if (destroyed) return;
                    log.error("Error while sleeping", e);
                }
            }
        }

    }
}
