package zenvirix.util;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * Escapes a value for an xml attribute (with quotes when attribute is true); null gives "".
     */
    public static String escapeXml(Object o, boolean attribute) {
        if (o == null) return "";
        // "&" goes first, so the entities added after it are not escaped again.
        String s = o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        if (attribute) s = s.replace("\"", "&quot;").replace("'", "&apos;");
        return s;
    }

    /**
     * HTTP GET of the url, returning the body.
     */
    public static String invokeUrl(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
