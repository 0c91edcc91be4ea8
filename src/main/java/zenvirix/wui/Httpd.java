package zenvirix.wui;

import zenvirix.biz.AuthAndAcl;
import zenvirix.dao.LogoBean;
import zenvirix.dao.LogoFactoryCache;
import zenvirix.dao.UserBean;
import zenvirix.util.Helper;
import zenvirix.util.ZenvirixCfg;
import zenvirix.util.JsspCompiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.elonen.NanoHTTPD;
import net.iharder.Base64;

/**
 * Jaba WebServer engine
 */


/**
 * implements an Jaba web server engine.
 */
public class Httpd extends NanoHTTPD {
	private static Logger log = Logger.getLogger(Httpd.class.getName());

    final public static String WEB_DIR = "web";

    VmHelper vmHelper;    

    /**
     * replay if user is unauthorized
     */
    public static final String HTTP_UNAUTHORIZED = "401 Unauthorized";

    /**
     * for an usual response this is mime_png
     */
    public static final String MIME_PNG = "image/png";

    /**
     * http found redirect protocol
     */
    public static final String HTTP_FOUND = "302 Found";

    /**
     * holds the basic pattern
     */
    private Pattern basicPattern = null;

    MyApplication application = new MyApplication();
    
    private static Map<String, String> sysMap = new HashMap<String, String>();
    static {
    	sysMap.put("/sys/zenvirix.jar", "zenvirix.jar");
    	sysMap.put("/sys/hsqldb.jar", "lib/hsqldb.jar");
    	sysMap.put("/sys/jCharts-0.7.5.jar", "lib/jCharts-0.7.5.jar");
    }
    
    private static Pattern logoPattern = Pattern.compile("^/sys/logo/(\\d+).*", Pattern.CASE_INSENSITIVE);

    /**
     * constructor
     * 
     * @throws Exception
     */
    public Httpd(int iport, String iurlPrefix) throws Exception {
        super(iport, new File(WEB_DIR));
        log.fine("WEB_DIR=" + WEB_DIR);
        
        vmHelper = new VmHelper();
    }

    /**
     * serve a request
     * 
     * @param uri
     * @param method
     * @param headers
     * @param parms
     * @param files
     * @return a NanoHttpd.Response
     */
    public Response serve(String uri, String method, Properties headers, Properties parms, Properties files) {
        log.fine("serve " + method + " '" + uri + "'");

        UserBean userBean = null;
        // a path that leaves its folder by dot segments is not served
        if (("/" + uri.replace('\\', '/') + "/").contains("/../")) {
            return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }
        // ---------------------------------------------------------------------------------
        //
        // check authentication and authorization via the handy jaba-java API
        //
        // authorization is bypassed for external syncronization and for
        // zenvirix applets (zenvirix-client.jar)
        //
        try {
            // These three prefixes skip the login check, so userBean stays null for them. Code
            // further down that reads the user must allow for that.
            if (uri.startsWith("/sms")) {
                // from provider, never authorizated
            } else if (uri.startsWith("/pub")) {
                // from client public area, never authorizated
            } else if (uri.startsWith("/sys/")) {
                // from zenvirix-client.jar, never authorizate
            } else {
                // here I makes authenticate/authorized checks via basic
                // authentication
                userBean = checkAuthorization(headers);
                if (!AuthAndAcl.isUrlAllowed(userBean, uri)) {
                    throw new Exception("no permission");
                }
            }
        } catch (Exception ex) {
            log.warning("force HTTP_UNAUTHORIZED due to " + ex);

            Response response = new Response(HTTP_UNAUTHORIZED, NanoHTTPD.MIME_PLAINTEXT,
                    "Inserisci un utente con un profilo Zenvirix valido per questa sezione");
            response.addHeader("WWW-Authenticate", "Basic realm=\"Zenvirix realm\"");
            return response;
        }

        //
        // dispatch by request
        //
        try {
            // The order of these tests matters. "/reports/soldout.png" is caught before the
            // ".jssp" test, and any ".jssp" (even under /sys/) runs as a script before the /sys/
            // branch is tried.
            if (uri.startsWith("/reports/soldout.png")) {
                return serveSoldout(uri, method, headers, parms);
            } else if (uri.endsWith(".jssp")) {
                return serveJssp(uri, method, headers, parms, userBean);
            } else if (uri.startsWith("/sys/")) {
                return serveSys(uri, method, headers, parms);
            } else if (uri.startsWith("/public_html/")) {
                // serve e public file of the client
                String pubDir = Helper.singleton().zenvirixCfg.dataDir + "/public_html";
                // pubPath is built from the raw uri, so it is resolved to a canonical path and
                // must stay under dataDir/public_html before any file is opened.
                String pubPath = Helper.singleton().zenvirixCfg.dataDir + uri;
                if (!isInsideDir(pubDir, pubPath)) {
                    return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
                }
                return servePubFile(pubPath);
            } else {
                return serveResource(uri, method, headers, parms, userBean);
            }
        } catch (JabaAuthException ex) {
            log.warning("force HTTP_UNAUTHORIZED due to " + ex);
            Response response = new Response(HTTP_UNAUTHORIZED, NanoHTTPD.MIME_PLAINTEXT,
                    "Inserisci un utente con un profilo Zenvirix valido per questa sezione");
            response.addHeader("WWW-Authenticate", "Basic realm=\"Zenvirix realm\"");
            return response;
        } catch (JabaDemoException ex) {
            return new Response(HTTP_OK, NanoHTTPD.MIME_PLAINTEXT,
                    "Funzione limitata o non disponibile con questa LICENZA, registra Zenvirix");
        } catch (Exception ex) {
			log.log(Level.WARNING, "exception", ex);
            return new Response(HTTP_OK, NanoHTTPD.MIME_PLAINTEXT, "SERVER INTERNAL ERROR: Exception: " + ex.getMessage());
        }
    }

    /**
     * check the authorization for a user. A local request without authorization header uses the current user if
     * there is one, otherwise the basic authorization header is decoded and used to logon. Throws if the
     * authorization fails.
     * 
     * @param headers
     * @return a zenvirix user bean
     * @throws Exception
     */
    private UserBean checkAuthorization(Properties headers) throws Exception {
        // The "" prefix turns a missing remote-addr into the text "null", so the startsWith test
        // below cannot throw.
        String myhost = "" + headers.getProperty("remote-addr");
        log.fine("myhost=" + myhost);
        String authorization = headers.getProperty("authorization");

        // Loopback means IPv4 127.x or IPv6 in its full form. The current user is used only when
        // such a request has no Authorization header. Otherwise it falls through to the normal
        // checks.
        boolean islocal = myhost.startsWith("127.") || myhost.equals("0:0:0:0:0:0:0:1");
        if (islocal && authorization == null) {
            // try locally
            UserBean u = Helper.singleton().getCurrentUserBean();
            if (u != null) {
                return u;
            }
        }

        if (authorization == null) {
            log_dump_prop(headers);
            throw new Exception("authorization is null");
        }

        // The pattern is compiled once, on first use. matches() needs the whole header to be
        // "Basic" plus a single token with no spaces.
        if (basicPattern == null) {
            basicPattern = Pattern.compile("^Basic (\\S+)", Pattern.CASE_INSENSITIVE);
        }

        Matcher m = basicPattern.matcher(authorization);
        if (!m.matches()) {
            log_dump_prop(headers);
            throw new Exception("authorization bad format");
        }

        // The limit of 2 keeps any colons inside the password. For example "bob:a:b" splits into
        // "bob" and "a:b".
        String[] sa = new String(Base64.decode(m.group(1).getBytes())).split(":", 2);
        return AuthAndAcl.userLogon(sa[0], sa[1]);
    }

    /**
     * dump prop
     * 
     * @param headers
     */
    private void log_dump_prop(Properties headers) {
        Enumeration<?> e = headers.propertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String value = headers.getProperty(name);
            log.info(">>> " + name + "=" + value);
        }
    }


    /**
     * compose the soldout graph response
     * 
     * @return png response
     */
    private Response serveSoldout(String uri, String method, Properties headers, Properties parms) throws Exception {
        HashMap dmap = new HashMap();

        // build the graph to dmap
        new SoldoutGraph().compose(dmap, uri, method, headers, parms);
        // SoldoutGraph must leave a ByteArrayOutputStream under "graphPngStream". Its bytes become
        // the PNG body.
        ByteArrayOutputStream bos = (ByteArrayOutputStream) dmap.get("graphPngStream");
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        return new Response(HTTP_OK, MIME_PNG, bis);

    }

    /**
     * compose the jssp response
     * 
     * @param uri
     * @param method
     * @param headers
     * @param parms
     * @param userBean
     * @return jssp response
     */
    private Response serveJssp(String uri, String method, Properties headers, Properties parms, UserBean userBean)
            throws Exception {
        log.fine("serveJssp " + method + " '" + uri + "'");
        HashMap dmap = null;

        // ---------------------------------------------------------------------
        // compose the response from a jssp resource
        //

        // ---------------------------------------------------
        // configure scripting parms
        //
        JsspCompiler jc = new JsspCompiler();
        // The page is turned into script code that emits its text through out.print. This only
        // works because a MyOut is bound under the name "out" below.
        String jsCode = jc.readAndCompile(WEB_DIR + uri, "out.print");

        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("js");

        // use this scripts getting the log by passing the anchor objet
        engine.put("log", log);

        // use this scripts using as parm the out_pro by passing the anchor objet
        MyOut out_pro = new MyOut();
        engine.put("out", out_pro);

        // use this scripts using as parm the response_pro by passing the anchor objet
        MyResponse response_pro = new MyResponse();
        engine.put("response", response_pro);

        // use this scripts using as parm the request_bean by passing the anchor objet
        MyRequest request_bean = new MyRequest(headers, parms, userBean);
        engine.put("request", request_bean);

        // use this scripts using as parm the application_pro by passing the anchor objet
        engine.put("application", application);

        // use this scripts using as parm the vmHelper by passing the anchor objet
        engine.put("vmHelper", vmHelper);

        // ---------------------------------------------------
        // use this scripts using as parm the menu object by passing the anchor objet
        //
        if (uri.startsWith("/menu/codelist.jssp")) {
            dmap = new HashMap();
            new Codelist().compose(dmap);
            engine.put("dmap", dmap);
        } else if (uri.startsWith("/menu/menu.jssp")) {
            dmap = new HashMap();
            new Menu().compose(dmap, uri, method, headers, parms);
            engine.put("dmap", dmap);
        } else if (uri.startsWith("/reports/soldout.jssp")) {
            dmap = new HashMap();
            new Soldout().compose(dmap, uri, method, headers, parms);
            engine.put("dmap", dmap);
        }

        // ---------------------------------------------------
        // eval script
        //
        try {

            engine.eval(jsCode);

        } catch (Exception ex) {

            // Nashorn hands a checked Java exception of the page on wrapped in a RuntimeException
            if (ex instanceof RuntimeException && ex.getCause() instanceof Exception) ex = (Exception) ex.getCause();
            // translate the exception id needed
            if (ex instanceof ScriptException) {
                String exc = ex.toString();
                // For a Rhino EcmaError the compiled script is logged with 1-based line numbers,
                // so the line in the error text can be matched to the code.
                if (exc.indexOf("sun.org.mozilla.javascript.internal.EcmaError") != -1) {
                    StringBuffer sb = new StringBuffer();
                    String[] sa = jsCode.split("\n");
                    for (int i = 0; i < sa.length; i++) {
                        sb.append("" + (i + 1) + ":\t" + sa[i] + "\n");
                    }
                    log.info("js script:====\n" + sb);
                }
                // Exceptions thrown inside the script reach Java only as text, so the two page
                // exceptions are recognised by their class name in the message.
                if (exc.indexOf("JabaAuthException") != -1) {
                    throw new JabaAuthException();
                } else if (exc.indexOf("JabaDemoException") != -1) {
                    throw new JabaDemoException();
                } else {
                    log.warning("eval exc=" + exc);
                    // Package-qualified Java names and "Unknown source" trailers are stripped, so
                    // the client gets only the script's own message.
                    String s = exc.replaceAll("(java|javax|sun)\\.\\S+", "").replaceAll("..Unknown source.*", "").trim();
                    throw new Exception(s);

                }
            }

            // Exceptions that are not ScriptException go up unchanged, after the unwrap above.
            throw ex;
        }

        // ---------------------------------------------------
        // compose response
        //
        Response response = null;
        // Once the page has asked for the output stream, its bytes become the body and any printed
        // text is dropped. Content-length is then the byte count.
        if (out_pro.bos != null) {
            // this solution support binary buffer when printed on output stream
            response = new Response(response_pro.status, response_pro.contentType, new ByteArrayInputStream(out_pro.bos
                    .toByteArray()));
            log.fine("Content-length " + out_pro.length());
            response.addHeader("Content-length", "" + out_pro.length());

        } else {

            // this solution support only Unicode char properly
            response = new Response(response_pro.status, response_pro.contentType, out_pro.toString());

        }
        // Headers set by the script are added last, including the Location of a redirect and the
        // Set-Cookie lines.
        for (String key : response_pro.headers.keySet()) {
            response.addHeader(key, response_pro.headers.get(key));
        }

        return response;
    }

    /**
     * serves the /sys/ requests: registration key, logos, client image and mapped files
     * 
     * @param uri
     * @param method
     * @param headers
     * @param parms
     * @return the response
     */
    private Response serveSys(String uri, String method, Properties headers, Properties parms) throws Exception {

        if (uri.equals("/sys/reg")) {
            ZenvirixCfg zenvirixCfg = Helper.singleton().zenvirixCfg;
 
            // A missing parameter becomes the text "null". The name is upper-cased first, so the
            // key does not depend on the case of the name.
            String key = ZenvirixCfg.computeKey(("" + parms.get("secret")).getBytes(), ("" + parms.get("name")).toUpperCase().getBytes());
            return new Response(HTTP_OK, MIME_PLAINTEXT, "[" + key + "]");
        }

        // file /sys/logo/23
        Matcher m = logoPattern.matcher(uri);
        if (m.matches()) {

            LogoBean logoBean = LogoFactoryCache.singleton().getLogoBean(new Integer(m.group(1)));
            if( logoBean == null )
            	return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
            // The MIME type comes from the stored logo name, not from the request path.
            String mime = getMime(logoBean.getLogo_Name());
            InputStream mbuffer = new ByteArrayInputStream(logoBean.getLogo_Bytes());

            if (mbuffer == null) {
                return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
            } else {
                return new Response(HTTP_OK, mime, mbuffer);
            }
        }
        if( uri.equals("/sys/zenvirix-client.gif")) {
        	  InputStream stream = this.getClass().getClassLoader().getResourceAsStream("img/zenvirix-client.gif" );
              if (stream == null) {
                  return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
              } else {
                  return new Response(HTTP_OK, getMime(uri), stream);
              }
        }

        // file /sys/*
        String fname = sysMap.get(uri);
        log.fine("sys map " + uri + " to file " + fname);
        if (fname == null)
            throw new Exception("File " + uri + " not found");
        // The mapped names are relative, so they resolve against the process working directory.
        File f = new File(fname);
        if (!f.isFile())
            return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");

        InputStream mbuffer = new FileInputStream(f);
        Response response = new Response(HTTP_OK, "application/octet-stream", mbuffer);
        response.addHeader("Content-length", "" + f.length());
        log.fine("Last-Modified " + new Date(f.lastModified()));
        response.addHeader("Date", "" + new Date());
        response.addHeader("Last-Modified", "" + (new Date(f.lastModified())));
        return response;
    }

    /**
     * serves files under the binary www directory
     * 
     * @param uri
     * @param method
     * @param headers
     * @param parms
     * @param userBean
     * @return the response
     */
    private Response serveResource(String uri, String method, Properties headers, Properties parms, UserBean userBean) throws Exception {
        log.fine("serveResource " + WEB_DIR + uri);
        // A directory request is served as the index page of that folder. For example "/menu/"
        // runs "/menu/index.jssp".
        if (uri.equals("") || uri.endsWith("/")) {
            // for root page use always a jssp
            return serveJssp(uri + "index.jssp", method, headers, parms, userBean);
        }

        // ---------------------------------------------------------------------
        // compose the response from a classpath resource
        //

        InputStream mbuffer = null;
        // Static files are read from the classpath under "web/", not from the directory handed to
        // the superclass.
        mbuffer = this.getClass().getClassLoader().getResourceAsStream(WEB_DIR + uri);

        Response response = null;
        if (mbuffer == null) {
            response = new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        } else {
            response = new Response(HTTP_OK, getMime(uri), mbuffer);
        }
        return response;
    }

    /**
     * tells whether path lies below the base directory
     * 
     * @param base
     * @param path
     * @return true if path is inside base
     * @throws IOException
     */
    private static boolean isInsideDir(String base, String path) throws IOException {
        String b = new File(base).getCanonicalPath();
        String p = new File(path).getCanonicalPath();
        // The trailing separator stops a sibling that shares the prefix from passing. For example
        // ".../public_html2" is not inside ".../public_html". The base directory itself also
        // fails.
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * serve public file
     * 
     * @param uri
     * @return
     * @throws Exception
     */
    private Response servePubFile(String uri) throws Exception {
        log.fine("servePubFile " + uri);
        InputStream mbuffer = null;
        FileInputStream fi = null;
        if (new File(uri).isFile()) fi = new FileInputStream(uri);

        Response response = null;
        if (fi == null) {
            response = new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        } else {
            response = new Response(HTTP_OK, getMime(uri), fi);
        }
        return response;
    }

    /**
     * mime type by file extension
     * 
     * @param uri
     * @return the mime type
     */
    public static String getMime(String uri) {
        // A name with no dot, or whose only dot is the first character, falls back to
        // octet-stream. The extension is lower-cased, so "A.PNG" maps as "png".
        int dot = uri.lastIndexOf('.');
        if (dot > 0) {
            String ext = uri.substring(dot + 1).toLowerCase();
            if (theMimeTypes.containsKey(ext)) return theMimeTypes.get(ext);
        }
        return "application/octet-stream";
    }

    // ===========================================================================================
    // support artifacts
    //

    /**
     * forntend application use by javascript script
     */
    public class MyApplication {
        /**
         * One instance per server, shared by every page and request, hence the synchronized
         * accessors.
         */
        HashMap<String, Object> map = new HashMap<String, Object>();

        public synchronized void setAttribute(String k, Object v) {
            map.put(k, v);
        }

        public synchronized Object getAttribute(String k) {
            return map.get(k);
        }
        
        public synchronized void removeAttribute(String k) {
            map.remove(k);
        }

    }

    /**
     * frontend response use by javascript script
     */
    public class MyOut {
        StringBuffer sb = new StringBuffer();
        ByteArrayOutputStream bos = null;

        public void print(Object s) {
            if (sb != null)
                sb.append(s);
        }

        public void println(Object s) {
            if (sb != null)
                sb.append(s).append("\n");
        }

        public String toString() {

            if (bos != null) {
                return bos.toString();
            } else {
                try {
                    return sb.toString();
                } catch (Exception ex) {
                    return "ERRCHARSET: " + ex;
                }
            }
        }

        public int length() {
            return bos != null ? bos.size() : sb.length();
        }
        
        /**
         * reset the content for consecutive inclusion
         */
        public void reset() {
        	sb = new StringBuffer();
        }

        /**
         * Each call starts a new buffer, so bytes written to an earlier stream are discarded. From
         * then on the body is binary.
         */
        public OutputStream getOutputStream() {
            bos = new ByteArrayOutputStream();
            return bos;
        }
    }

    /**
     * request use by javascript script
     */
    public class MyRequest {
        Properties headers;
        Properties parms;
        UserBean userBean;

        MyRequest(Properties headers, Properties parms, UserBean u) {
            this.headers = headers;
            this.parms = parms;
            this.userBean = u;
        }

        public String getHeader(String k) {
            return headers.getProperty(k);
        }

        public String getParameter(String parm) {
            return (String) this.parms.get(parm);
        }

        /**
         * These need an authenticated request. userBean is null on the /sms, /pub and /sys/ paths.
         */
        public String getRemoteUser() {
            return userBean.getLoginId();
        }
        
        public String getRemotePassword() {
            return userBean.getLoginPassword();
        }
        
        public boolean isRemoteProfile(int pid) {
            return userBean.getProfileId().intValue() == pid;
        }

        public void assertRemoteProfile(int pid) throws Exception {
            if (!isRemoteProfile(pid)) {
                throw new JabaAuthException();
            }
        }

        public void assertRegistrationFor(int pid) throws Exception {
            if (!Helper.singleton().zenvirixCfg.hasRegistrationFor(pid)) {
                throw new JabaDemoException();
            }
        }

    }

    /**
     * Pages throw these, and serveJssp recognises them by class name in the script error text.
     */
    public class JabaAuthException extends Exception {
    };

    public class JabaDemoException extends Exception {
    };


    /**
     * fronebd response use by javascript script
     */
    public class MyResponse {
        /**
         * Defaults for a page that sets nothing are a 200 status and UTF-8 HTML.
         */
        String contentType = "text/html; charset=UTF-8";
        String status = HTTP_OK;
        
        HashMap<String, String> headers = new HashMap<String, String>();

        public void setContentType(String ct) {
            this.contentType = ct;
        }

        /**
         * The body printed by the page is still sent with the 302.
         */
        public void sendRedirect(String location) {
            this.status = HTTP_FOUND;
            headers.put("Location", location);
        }

        public void setHeader(String s, String v) {
            headers.put(s, v);
        }
        public void addCookie_nv(String s, String v) throws Exception {
            // one Set-Cookie header per cookie: the lines of the value are sent as headers of their own
            String c = URLEncoder.encode(s, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") + ";";
            String prevc = headers.get("Set-Cookie");
            if (prevc == null) prevc = c;
            else prevc += "\n" + c;
            setHeader("Set-Cookie", prevc);
        }

    }

}
