package zenvirix.util;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.RegistryFactory;

public class ZenvirixCfgTest {

    static ZenvirixCfg cfg;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        cfg = Helper.singleton().zenvirixCfg;
    }


    @Test
    public void newDatabaseIsCreatedAndSeeded() throws Exception {
        assertFalse("already created", zenvirix.dao.DbUtils.checkDbAndCreate());
        assertEquals("Zenvirix Party", cfg.getPartyName());
        assertTrue(ArticleCache.singleton().articleKeys().length > 0);
    }

    @Test
    public void registryValuesAreWrittenAndReadBack() throws Exception {
        assertNull(cfg.getRegProperty("test.absent"));
        assertEquals("def", cfg.getRegProperty("test.absent", "def"));
        assertEquals(7, cfg.intRegProperty("test.absent", 7));
        assertTrue(cfg.isRegProperty("test.absent", true));

        TestServer.writeRegistry("test.flag", "on");
        assertTrue(cfg.isRegProperty("test.flag"));
        TestServer.writeRegistry("test.flag", "0");
        assertFalse(cfg.isRegProperty("test.flag", true));
        TestServer.writeRegistry("test.flag", "1");
        assertTrue(cfg.isRegProperty("test.flag"));
        TestServer.writeRegistry("test.flag", "off");
        assertFalse(cfg.isRegProperty("test.flag"));

        TestServer.writeRegistry("test.int", " 42 ");
        assertEquals(42, cfg.intRegProperty("test.int"));
        TestServer.writeRegistry("test.int", "");
        assertEquals(5, cfg.intRegProperty("test.int", 5));
        assertEquals(1, RegistryFactory.selectAll().stream().filter(b -> "test.int".equals(b.getRegProp())).count());
    }

    @Test
    public void aMadeUpKeyLeavesTheProgramInDemo() throws Exception {
        TestServer.writeRegistry("reg.name", "Festa di Prova");
        TestServer.writeRegistry("reg.key", "1234-5678-90AB-CDEF");
        assertNull(cfg.getRegistrationName());
        assertFalse(cfg.hasRegistrationFor(1));
        assertFalse(cfg.hasRegistrationFor(4));
        assertTrue(ZenvirixCfg.computeKey("a".getBytes(), "NAME".getBytes()).matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
    }

    @Test
    public void hexItIfnTurnsHexTokensIntoBytes() {
        assertEquals("\u001bp\u00002\u00fa", ZenvirixCfg.hexItIfn("0x1b 0x70 0x00 0x32 0xfa"));
        assertEquals("<b>", ZenvirixCfg.hexItIfn("<b>"));
        assertNull(ZenvirixCfg.hexItIfn(null));
    }
}
