package de.ralroren.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in fuer den Webservice des Turniers, der hier nicht erreichbar ist (nur fuer Tests und
 * den Start unter Robolectric, kein Teil der App). Ein HTTP-Server auf 127.0.0.1 und einem
 * freien Port beantwortet GET /webservice/<name> mit den gespeicherten Bytes der Datei <name>
 * aus dem uebergebenen Ordner, und mit 404, wenn es die Datei nicht gibt.
 */
public class WebserviceStandIn {
    private final HttpServer server;

    public WebserviceStandIn(final File ordner) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webservice/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File datei = new File(ordner, exchange.getRequestURI().getPath().substring("/webservice/".length()));
                if (!datei.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] inhalt = Files.readAllBytes(datei.toPath());
                    exchange.sendResponseHeaders(200, inhalt.length);
                    exchange.getResponseBody().write(inhalt);
                }
                exchange.close();
            }
        });
        server.start();
    }

    // Schema und Host fuer die Einstellung ralroren.server
    public String getAdresse() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
