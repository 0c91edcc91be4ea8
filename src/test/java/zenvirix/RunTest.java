/*
 * Tests the command-line entry point. Through run, it launches zenvirix.Run as a child JVM with
 * the same java and class path, merging error output into standard output. One test starts a
 * headless server, waits for its database files, checks its port and stops it with a second
 * process. Another checks the exit code and usage text for an unknown flag, and the last calls
 * Run.main inside this JVM to see which thread shows the MainFrame.
 */
package zenvirix;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import zenvirix.gui.MainFrame;

/**
 * Run's command line modes, each in a process of its own.
 */
public class RunTest {

    static Process run(String... args) throws Exception {
        ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "zenvirix.Run"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    @Test
    public void headlessServerRunsOnItsPortUntilShutdown() throws Exception {
        String port = "" + TestServer.freePort();
        File dir = Files.createTempDirectory("zenvirix-run").toFile();
        Process server = run("-nogui", "-datadir", dir.getPath(), "-dbport", port, "-dbpassword", "secret");
        // Polls every 100 ms, up to 300 times (about 30 s), until the database has written
        // db/.properties; the assert fails at once if the server process has exited.
        for (int i = 0; !new File(dir, "db/.properties").exists() || !server.isAlive(); i++) {
            assertTrue("server did not start", i < 300 && server.isAlive());
            Thread.sleep(100);
        }
        // Connecting proves that something listens on the chosen port; a refused connection throws
        // and fails the test.
        new Socket("127.0.0.1", Integer.parseInt(port)).close();
        // Uses the same port and password as the server; the shutdown must exit 0 within 60 s, and
        // then the server process must end within another 60 s.
        Process shutdown = run("-shutdown", "-dbport", port, "-dbpassword", "secret");
        assertTrue(shutdown.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, shutdown.exitValue());
        assertTrue("server still running", server.waitFor(60, TimeUnit.SECONDS));
    }

    @Test
    public void unknownFlagPrintsTheUsage() throws Exception {
        Process p = run("-bogus");
        // All output is read before waitFor, so the child cannot stall on a full pipe before it
        // exits.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out, out.contains("Usage: java -jar zenvirix.jar"));
    }

    @Test(timeout = 60000)
    public void aStartWithPasswordShowsTheMainWindowFromTheEventThread() throws Exception {
        ArrayList<Boolean> onEventThread = new ArrayList<Boolean>();
        // Records isEventDispatchThread each time a MainFrame's showing state changes; "[true]"
        // means exactly one such change, on the event thread.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getSource() instanceof MainFrame && (((HierarchyEvent) e).getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
                onEventThread.add(SwingUtilities.isEventDispatchThread());
        }, AWTEvent.HIERARCHY_EVENT_MASK);
        String dir = Files.createTempDirectory("zenvirix-run").toString();
        // Uses a fresh data dir and a free port so the run does not clash with TestServer's
        // database.
        Run.main(new String[] { "-password", "-", "-datadir", dir, "-dbport", "" + TestServer.freePort() });
        assertEquals("[true]", onEventThread.toString());
    }
}
