// Stand-in for the NanoHTTPD 1.x web server (org.elonen.NanoHTTPD) that zenvirix.wui.Httpd extends:
// only the members the project calls, serving real HTTP on the JDK's com.sun.net.httpserver.HttpServer.
package org.elonen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * small http server: subclasses answer the requests in serve
 */
public abstract class NanoHTTPD {
    private static Logger log = Logger.getLogger(NanoHTTPD.class.getName());

    public static final String HTTP_OK = "200 OK";
    public static final String HTTP_NOTFOUND = "404 Not Found";
    public static final String MIME_PLAINTEXT = "text/plain";

    /**
     * mime type by lower-case file extension
     */
    protected static Map<String, String> theMimeTypes = new HashMap<String, String>();
    static {
        String[] sa = { "htm", "text/html", "html", "text/html", "txt", "text/plain", "css", "text/css",
                "js", "application/javascript", "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg",
                "jpeg", "image/jpeg", "ico", "image/x-icon", "xml", "text/xml", "jar", "application/java-archive",
                "pdf", "application/pdf" };
        for (int i = 0; i < sa.length; i += 2) {
            theMimeTypes.put(sa[i], sa[i + 1]);
        }
    }

    /**
     * binds the port and starts serving on daemon threads; throws if the port cannot be bound
     */
    public NanoHTTPD(int port, File wwwroot) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "httpd-" + port);
            t.setDaemon(true);
            return t;
        }));
        // the server's dispatcher thread takes the daemon flag of the thread that starts it
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * answers a request: header names are lower case, remote-addr holds the client's address,
     * parms hold the query and form fields
     */
    public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

    private void handle(HttpExchange ex) throws IOException {
        try {
            Response r;
            try {
                Properties header = new Properties();
                for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                    header.put(e.getKey().toLowerCase(), String.join(",", e.getValue()));
                }
                header.put("remote-addr", ex.getRemoteAddress().getAddress().getHostAddress());
                Properties parms = new Properties();
                decodeParms(ex.getRequestURI().getRawQuery(), parms);
                if (header.getProperty("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                    decodeParms(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parms);
                }
                r = serve(ex.getRequestURI().getPath(), ex.getRequestMethod(), header, parms, new Properties());
            } catch (Exception e) {
                log.log(Level.WARNING, "serve failed", e);
                r = new Response("500 Internal Server Error", MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + e);
            }
            send(ex, r);
        } finally {
            ex.close();
        }
    }

    /**
     * adds name=value pairs to p; names ending in [] collect all their values in an ArrayList
     */
    @SuppressWarnings("unchecked")
    private static void decodeParms(String s, Properties p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.endsWith("[]")) {
                ArrayList<String> l = (ArrayList<String>) p.get(name);
                if (l == null) p.put(name, l = new ArrayList<String>());
                l.add(value);
            } else {
                p.put(name, value);
            }
        }
    }

    private static void send(HttpExchange ex, Response r) throws IOException {
        try (InputStream in = r.data) {
            if (r.mimeType != null) ex.getResponseHeaders().set("Content-Type", r.mimeType);
            long len = 0; // 0 = chunked
            for (Map.Entry<String, String> e : r.header.entrySet()) {
                if (e.getKey().equalsIgnoreCase("Content-length")) {
                    len = Long.parseLong(e.getValue().trim());
                    if (len == 0) len = -1; // no body
                } else {
                    ex.getResponseHeaders().put(e.getKey(), List.of(e.getValue().split("\n")));
                }
            }
            ex.sendResponseHeaders(Integer.parseInt(r.status.trim().split(" ")[0]), len);
            if (len >= 0 && in != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    in.transferTo(out);
                }
            }
        }
    }

    /**
     * a response: status line text like "200 OK", mime type (may be null), body and extra headers
     * (each line of a header value is sent as a header of its own)
     */
    public class Response {
        String status;
        String mimeType;
        InputStream data;
        Map<String, String> header = new HashMap<String, String>();

        public Response(String status, String mime, InputStream data) {
            this.status = status;
            this.mimeType = mime;
            this.data = data;
        }

        public Response(String status, String mime, String text) {
            this(status, mime, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }
}
