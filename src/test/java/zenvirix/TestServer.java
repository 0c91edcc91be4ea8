package zenvirix;

import zenvirix.util.Helper;
import zenvirix.util.ZenvirixCfg;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Starts the program's database server once per test run, in a new data dir on a free port.
 */
public final class TestServer {

    public static File dataDir;

    public static synchronized void start() throws Exception {
        if (dataDir != null) return;
        dataDir = Files.createTempDirectory("zenvirix-test").toFile();
        Helper.singleton().instance(new ZenvirixCfg(true, dataDir.getPath(), null, freePort(), null));
        Helper.singleton().runDbIfConfigured();
        Helper.singleton().runMulticastIfConfigured();
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
