package zenvirix.wui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.biz.AuthAndAcl;
import zenvirix.dao.SmsFactory;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

/**
 * The web console served by Httpd on a free port, asked the way a browser or a PDA asks.
 */
public class HttpdTest {

    static int port;
    static final String ADMIN = "admin:";

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        I18n.load("it");
        port = TestServer.freePort();
        new Httpd(port, null);
    }

    /** status code, then the WWW-Authenticate header, then the body */
    static String[] get(String uri, String user, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + uri).openConnection();
        if (user != null) c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
        if (post != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { "" + c.getResponseCode(), c.getHeaderField("WWW-Authenticate"),
                new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }

    @Test
    public void menuByAreaAndCodeSheet() throws Exception {
        String menu = get("/menu/menu.jssp?areas[]=2&longdesc=1", ADMIN, null)[2];
        assertTrue(menu, menu.contains("<h2>BAR</h2>") && menu.contains("birra piccola") && menu.contains("1,70"));
        assertFalse(menu.contains("<h2>CUCINA</h2>"));
        assertTrue(menu.contains("3 articoli"));
        String codes = get("/menu/codelist.jssp", ADMIN, null)[2];
        assertTrue(codes, codes.contains("1 CUCINA") && codes.contains("<td>1</td><td>p</td><td>patatine</td>"));
    }

    @Test
    public void soldoutReportAndChartShowASavedTicket() throws Exception {
        TicketBean t = new TicketBean();
        t.setTicketStus(TicketBean.STUS_PAID);
        t.setTHostName("web-host");
        TicketItemBean i = new TicketItemBean();
        i.setItemArt(3);
        i.setItemArtDesc("birra piccola");
        i.setItemArea(2);
        i.setItemQt(2);
        i.setsold_price(170);
        i.setcauz_price(0);
        ArrayList<TicketItemBean> items = new ArrayList<TicketItemBean>();
        items.add(i);
        TicketFactory.createTicket(t, items, false);
        String page = get("/reports/soldout.jssp?areas[]=2", ADMIN, null)[2];
        assertTrue(page, page.contains("&nbsp; birra piccola") && page.contains("soldout.png"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/reports/soldout.png").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(ADMIN.getBytes()));
        assertEquals("image/png", c.getContentType());
        assertEquals("PNG", new String(c.getInputStream().readAllBytes(), 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void anSmsFromTheProviderReachesTheWall() throws Exception {
        String[] put = get("/sms/smsput.jssp?from=%2B39333&text=Ciao+%3A-)", null, null);
        assertTrue(put[2], put[2].startsWith("OK "));
        SmsFactory.showGreyList(put[2].substring(3).trim());
        String wall = get("/sms/", null, null)[2];
        assertTrue(wall, wall.contains("Ciao <img src=\"/sms/icons/smile.gif\""));
    }

    @Test
    public void aWinkBecomesItsIconAndAnotherSemicolonStays() throws Exception {
        assertEquals("ciao; a tutti <img src=\"/sms/icons/secret.gif\" alt=\";-)\" />",
                VmHelper.quoteHtmlAndIcons("ciao; a tutti ;-)"));
    }

    @Test
    public void aCashMovementIsJournalled() throws Exception {
        String page = get("/giornale/index.jssp", ADMIN, "cassa=c1&causale=fondo+%3Ccassa%3E&versa=12,5&prel=")[2];
        assertTrue(page, page.contains("<td>c1</td><td>fondo &lt;cassa&gt;</td><td align=\"right\">12,50</td>"));
    }

    @Test
    public void aPdaOrderIsRefusedInDemoMode() throws Exception {
        String page = get("/ecam/index.jssp", ADMIN, "ordina=1&seat=1&waiter=1&qt_1=2")[2];
        assertTrue(page, page.contains("<b>Modulo Ecam NON REGISTRATO"));
    }

    @Test
    public void photosAreServedFromPublicHtmlOnly() throws Exception {
        File dir = new File(TestServer.dataDir, "public_html/foto");
        dir.mkdirs();
        Files.write(new File(dir, "f1.png").toPath(), "png".getBytes());
        Files.write(new File(TestServer.dataDir, "secret.txt").toPath(), "secret".getBytes());
        String page = get("/foto/", ADMIN, null)[2];
        if (!page.contains("<img")) page = get("/foto/", ADMIN, null)[2]; // the first call may only create the folder
        assertTrue(page, page.contains("<img src=\"/public_html/foto/f1.png\""));
        assertEquals("png", get("/public_html/foto/f1.png", null, null)[2]);
        assertEquals("404", get("/public_html/../secret.txt", null, null)[0]);
        assertEquals("404", get("/public_html/%2e%2e/secret.txt", null, null)[0]);
    }

    @Test
    public void loginIsAskedOfOtherHostsAndChecked() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write("GET / HTTP/1.0\r\nHost: pda.example\r\n\r\n".getBytes());
            String r = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(r, r.startsWith("HTTP/1.1 401") && r.contains("Basic realm=\"Zenvirix realm\""));
        }
        assertEquals("401", get("/", "admin:guess", null)[0]);
        String[] home = get("/", ADMIN, null);
        assertEquals("200", home[0]);
        assertTrue(home[2], home[2].contains("href=\"/sys/zenvirix.jar\""));
        assertEquals("200", get("/sys/logo/1", null, null)[0]);
        assertEquals("404", get("/sys/logo/999", null, null)[0]);
        assertEquals("404", get("/sms/../giornale/index.jssp", null, null)[0]);
    }

    @Test
    public void theDeskUserServesOnlyThisMachine() throws Exception {
        InetAddress lan = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        Assume.assumeNotNull(lan);
        Helper.singleton().setCurrentUserBean(AuthAndAcl.userLogon("admin", ""));
        try {
            assertEquals("200", get("/", null, null)[0]);
            try (Socket s = new Socket(lan, port)) {
                s.getOutputStream().write("GET / HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes());
                String r = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                assertTrue(r, r.startsWith("HTTP/1.1 401"));
            }
        } finally {
            Helper.singleton().setCurrentUserBean(null);
        }
    }

    @Test
    public void aPageAssertionGivesTheLoginOrTheLicenceText() throws Exception {
        String[] profile = get("/test/guard.jssp", ADMIN, null);
        assertEquals("401", profile[0]);
        assertEquals("Basic realm=\"Zenvirix realm\"", profile[1]);
        assertTrue(get("/test/guard.jssp?reg=1", ADMIN, null)[2].startsWith("Funzione limitata"));
    }

    @Test
    public void eachCookieGetsItsOwnHeader() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/test/cookies.jssp").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(ADMIN.getBytes()));
        String cookies = "";
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) cookies += c.getHeaderField(i) + "|";
        }
        assertEquals("a=1;|b=2;|", cookies);
    }
}
