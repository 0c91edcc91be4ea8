package zenvirix.sms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the GSM modem stand-in (stubs/gsm_modem.py, with SIM PIN 1234) once per test JVM and makes
 * gnu.io list its pseudo-terminal.
 */
public final class GsmModem {

    public static String port;
    /** Lines "+39... text" of the SMS sent through the modem. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();
    /** What the stand-in logs: AT commands, "deleted sms N", ... */
    public static final List<String> log = new CopyOnWriteArrayList<String>();
    private static OutputStream stdin;

    public static synchronized String start() throws Exception {
        if (port != null) return port;
        Process p = new ProcessBuilder("python3", "stubs/gsm_modem.py", "--pin", "1234").start();
        stdin = p.getOutputStream();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String ready = out.readLine();
        if (ready == null || !ready.startsWith("READY ")) throw new Exception("stand-in did not start: " + ready);
        port = ready.split(" ")[1];
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        collect(out, sent);
        collect(new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8)), log);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        return port;
    }

    /** Puts an SMS on the modem's SIM, e.g. "+391234567890 ciao". */
    public static void hold(String sms) throws Exception {
        stdin.write((sms + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
    }

    private static void collect(BufferedReader in, List<String> into) {
        Thread t = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null;) into.add(l);
            } catch (Exception e) {
                // stand-in gone
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
