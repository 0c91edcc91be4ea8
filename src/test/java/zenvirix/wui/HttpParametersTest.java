package zenvirix.wui;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.elonen.NanoHTTPD;
import org.junit.Test;

import zenvirix.TestServer;

/**
 * A request reaches a NanoHTTPD subclass, as Httpd is one, with its parameters.
 */
public class HttpParametersTest {

    Properties seen;

    @Test
    public void parametersReachServe() throws Exception {
        int port = TestServer.freePort();
        new NanoHTTPD(port, new File("web")) {
            public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
                seen = parms;
                return new Response(HTTP_OK, MIME_PLAINTEXT, uri);
            }
        };
        URL url = new URL("http://127.0.0.1:" + port + "/menu/menu.jssp?areas[]=1&areas[]=3&longdesc=caff%C3%A8");
        assertEquals("/menu/menu.jssp", new String(url.openStream().readAllBytes()));
        assertEquals("caffè", seen.get("longdesc"));
        ArrayList<?> areas = (ArrayList<?>) seen.get("areas[]");
        assertEquals("[1, 3]", areas.toString());
    }
}
