// Stands in for the game's server and CDN: every https://*.example host the code names (the
// admin/json.php counters, ranking/*.json, the image fallbacks). A small HTTPS server on this
// machine, port 443 (the URLs carry no port, so it needs root). The run points those names here
// with settings, not code: -Djdk.net.hosts.file=stubs/gameserver/hosts and
// -Djavax.net.ssl.trustStore=target/gameserver.p12 (made by cert.sh, also this server's key
// store) with -Djavax.net.ssl.trustStorePassword. GET /admin/json.php (any query) answers 200
// "ok"; any other path is a file under -Dgameserver.root, else 404.
// start() also starts the mail server's stand-in (MailServer).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {

    // A system property, not a static field: Robolectric may load this class once per sandbox
    // class loader in the same JVM, and only one server can hold the port.
    private static final String ARRANCADO = "gameserver.started";

    private GameServer() {
    }

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(ARRANCADO) != null) {
                return;
            }
            try {
                char[] clave = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
                KeyStore almacen = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), clave);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(almacen, clave);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);

                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", GameServer::responder);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "gameserver");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread takes its daemon flag from the thread that starts it.
                Thread arranque = new Thread(server::start);
                arranque.setDaemon(true);
                arranque.start();
                arranque.join();
                MailServer.start(ssl);
            } catch (BindException e) {
                // The port is taken: a server started earlier (another class loader or run) serves.
            } catch (Exception e) {
                throw new IllegalStateException("gameserver: " + e, e);
            }
            System.setProperty(ARRANCADO, "1");
        }
    }

    private static void responder(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath();
        byte[] cuerpo = null;
        if (ruta.equals("/admin/json.php")) {
            cuerpo = "ok".getBytes(StandardCharsets.UTF_8);
        } else if (System.getProperty("gameserver.root") != null) {
            Path raiz = Paths.get(System.getProperty("gameserver.root")).toAbsolutePath().normalize();
            Path archivo = raiz.resolve(ruta.substring(1)).normalize();
            if (archivo.startsWith(raiz) && Files.isRegularFile(archivo)) {
                cuerpo = Files.readAllBytes(archivo);
                String tipo = URLConnection.guessContentTypeFromName(archivo.toString());
                if (tipo != null) {
                    exchange.getResponseHeaders().set("Content-Type", tipo);
                }
            }
        }
        if (cuerpo == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(cuerpo);
            }
        }
        exchange.close();
    }
}
