package zenvirix.util;

import zenvirix.dao.GenCache;
import zenvirix.dao.RegistryBean;

import java.awt.Color;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.logging.Logger;

/**
 * Start settings from the command line, the registry table (read through GenCache), the host
 * identity and the registration check.
 */
public class ZenvirixCfg {

    private static Logger log = Logger.getLogger(ZenvirixCfg.class.getName());

    public static final Color JABA_BLUE = new Color(0x1f, 0x4e, 0x8c);

    /** the secret behind the registration keys */
    private static final String SECRET = "zenvirix.reg.6";

    public boolean serverMode;
    public String dataDir;
    public String DBServer;
    public int DBPort;
    public String DBPassword;
    public boolean fullScreenMode = true;

    private String hostName = null;

    /**
     * A null value takes the default: ./zenvirix-data, 127.0.0.1, 9001, empty password.
     */
    public ZenvirixCfg(boolean serverMode, String dataDir, String dbServer, Integer dbPort, String dbPassword) {
        this.serverMode = serverMode;
        // Relative to the working directory at start, stored as an absolute path.
        this.dataDir = dataDir != null ? dataDir : new File("zenvirix-data").getAbsolutePath();
        this.DBServer = dbServer != null ? dbServer : "127.0.0.1";
        this.DBPort = dbPort != null ? dbPort : 9001;
        this.DBPassword = dbPassword != null ? dbPassword : "";
        // Only server mode creates the data directory.
        if (serverMode) new File(this.dataDir).mkdirs();
    }

    public boolean isServer() {
        return serverMode;
    }

    public String getRegProperty(String prop) throws Exception {
        RegistryBean bean = GenCache.singleton().regDataByProp(prop);
        return bean == null ? null : bean.getRegValue();
    }

    public String getRegProperty(String prop, String def) throws Exception {
        String v = getRegProperty(prop);
        return v == null ? def : v;
    }

    /**
     * Booleans are stored both as on/off and as 1/0.
     */
    public boolean isRegProperty(String prop, boolean def) throws Exception {
        String v = getRegProperty(prop);
        if (v == null) return def;
        // Any other value, "true" or "yes" included, reads as false.
        return "on".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
    }

    public boolean isRegProperty(String prop) throws Exception {
        return isRegProperty(prop, false);
    }

    public int intRegProperty(String prop, int def) throws Exception {
        String v = getRegProperty(prop);
        if (v == null || v.trim().length() == 0) return def;
        // A non-numeric value throws NumberFormatException instead of giving def.
        return Integer.parseInt(v.trim());
    }

    public int intRegProperty(String prop) throws Exception {
        return intRegProperty(prop, 0);
    }

    /**
     * The cached bean of the property, to change and write back, or a new one.
     */
    public RegistryBean getRegBeanXorNew(String prop) throws Exception {
        RegistryBean bean = GenCache.singleton().regDataByProp(prop);
        if (bean == null) {
            bean = new RegistryBean();
            bean.setRegProp(prop);
        }
        return bean;
    }

    public String getPartyName() throws Exception {
        return getRegProperty("party.name", "");
    }

    public String getHostName() {
        // Looked up once and kept; on failure "localhost" is kept instead.
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                log.warning("no host name: " + e);
                hostName = "localhost";
            }
        }
        return hostName;
    }

    /**
     * The first site local IPv4 address, that other machines use to reach this one.
     */
    public String getHostIPaddr() throws Exception {
        // The first match in the order the platform lists interfaces wins; with none, the local
        // host address is used, which may be loopback.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
            }
        }
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Developer functions, on with -Dzenvirix.superfesta=true.
     */
    public boolean isSuperfesta() {
        // True only when the property equals "true", ignoring case.
        return Boolean.getBoolean("zenvirix.superfesta");
    }

    /**
     * The registered name when reg.key is the key of reg.name, else null (demo).
     */
    public String getRegistrationName() throws Exception {
        return registeredModules() != 0 ? getRegProperty("reg.name") : null;
    }

    /**
     * Module 1 base, 2 ECAM, 4 Games+SMS.
     */
    public boolean hasRegistrationFor(int module) throws Exception {
        // module is one bit; the sets 1 to 7 cover every mix of 1, 2 and 4, so a key for set 3
        // enables base and ECAM.
        return (registeredModules() & module) != 0;
    }

    /**
     * A key is made for a set of modules: computeKey(SECRET + set, NAME).
     */
    private int registeredModules() throws Exception {
        String name = getRegProperty("reg.name");
        String key = getRegProperty("reg.key");
        if (name == null || key == null) return 0;
        // Tries every set; the first match wins. Nothing is cached, so each call reads the
        // registry and computes up to seven digests.
        for (int modules = 1; modules <= 7; modules++) {
            // The name is upper-cased and the key compared ignoring case, so letter case matters
            // in neither.
            if (key.equalsIgnoreCase(computeKey((SECRET + modules).getBytes(), name.toUpperCase().getBytes())))
                return modules;
        }
        return 0;
    }

    /**
     * Registration key of a name: 16 hex digits in four groups, as 1234-5678-90AB-CDEF.
     */
    public static String computeKey(byte[] secret, byte[] name) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(secret);
        // digest(name) adds the name after the secret and finishes the hash.
        byte[] d = md.digest(name);
        StringBuilder sb = new StringBuilder();
        // The first 8 of the 32 digest bytes, two hex digits each, with a dash before bytes 2, 4
        // and 6: 16 digits.
        for (int i = 0; i < 8; i++) {
            if (i > 0 && i % 2 == 0) sb.append('-');
            sb.append(String.format("%02X", d[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * "Hex it if needed": a value made only of 0xHH tokens becomes those bytes, one char each;
     * anything else stays as it is.
     */
    public static String hexItIfn(String s) {
        // Tokens are separated by whitespace, each one or two hex digits; "0x41 0x42" gives "AB".
        if (s == null || !s.trim().matches("(0[xX][0-9a-fA-F]{1,2}\\s*)+")) return s;
        StringBuilder sb = new StringBuilder();
        // Each token is 0 to 255 and becomes one char directly, with no charset involved.
        for (String t : s.trim().split("\\s+")) sb.append((char) Integer.parseInt(t.substring(2), 16));
        return sb.toString();
    }

    public static String int_to_hex6(int rgb) {
        // Masking drops alpha and sign bits, so 0xFF1F4E8C gives "1F4E8C", always six digits.
        return String.format("%06X", rgb & 0xFFFFFF);
    }
}
