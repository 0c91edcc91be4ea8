package zenvirix;

import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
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

    /**
     * Synchronized with the dataDir check: only the first call starts anything, and later test
     * classes share the same server and data.
     */
    public static synchronized void start() throws Exception {
        if (dataDir != null) return;
        dataDir = Files.createTempDirectory("zenvirix-test").toFile();
        // Null server and password take the ZenvirixCfg defaults.
        Helper.singleton().instance(new ZenvirixCfg(true, dataDir.getPath(), null, freePort(), null));
        Helper.singleton().runDbIfConfigured();
        Helper.singleton().runMulticastIfConfigured();
    }

    /** A printer set up as PrinterListDialog and PrinterSetupDialog do: a driver path sets bit 2. */
    public static PrinterBean filePrinter(String plang, String areas, int bits) throws Exception {
        File f = File.createTempFile("prn", ".txt");
        // The file is removed so printing starts from a missing file; deleteOnExit removes
        // whatever printing writes.
        f.delete();
        f.deleteOnExit();
        PrinterBean pb = new PrinterBean();
        pb.setPrn_namedesc(f.getPath());
        pb.setPrn_driver(f.getPath());
        pb.setPrn_plang(plang);
        pb.setPrn_hostname(Helper.singleton().zenvirixCfg.getHostName());
        // Only a path starting with "/" sets the system bit.
        if (pb.getPrn_driver().indexOf("/") == 0) pb.setPrn_Bitopt(pb.getPrn_Bitopt() | PrinterBean.PRN_BITOPT_SYSTEM);
        // XOR: passing a bit that is already set, such as the system bit, clears it.
        pb.setPrn_Bitopt(pb.getPrn_Bitopt() ^ bits); // bits toggled from the defaults
        pb.setPrn_break("ticket_area.jssp");
        pb.setLines(0);
        pb.setHeight(0);
        pb.setPrn_gdlines(40);
        pb.setNotice("");
        pb.setPrnCyclefoot(false);
        pb.setPrn_areas(areas);
        pb.setPrn_seats("");
        pb.setPrn_Hexinit("");
        PrinterFactory.writePrinter(pb);
        return pb;
    }

    /** Writes a registry value as the dialogs do. */
    public static void writeRegistry(String prop, String value) throws Exception {
        RegistryBean r = Helper.singleton().zenvirixCfg.getRegBeanXorNew(prop);
        r.setRegValue(value);
        RegistryFactory.writeRegistry(r);
    }

    public static int freePort() throws Exception {
        // Port 0 asks for any free port; the socket is closed before returning, so the port is
        // free for the caller but not reserved.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
