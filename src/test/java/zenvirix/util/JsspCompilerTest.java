package zenvirix.util;

import static org.junit.Assert.*;

import java.io.FileNotFoundException;
import java.util.HashMap;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

import zenvirix.biz.OutToString;

public class JsspCompilerTest {

    @Test
    public void templateRunsInTheJsEngine() throws Exception {
        String js = new JsspCompiler().readAndCompile("res/test.jssp", "out.print");
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("js");
        OutToString out = new OutToString();
        HashMap<String, Object> prmap = new HashMap<String, Object>();
        prmap.put("title", "Sagra \"d'estate\"");
        engine.put("out", out);
        engine.put("prmap", prmap);
        engine.eval(js);
        assertEquals("# Sagra \"d'estate\" \\ 100%\n  row 1\n  row 2\nend <%\n", out.toString());
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingTemplateIsReported() throws Exception {
        new JsspCompiler().readAndCompile("res/absent.jssp", "out.print");
    }
}
