package zenvirix.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Compiles a jssp template (text with &lt;% code %&gt; and &lt;%= expression %&gt;) from the class path
 * into javascript: the text is printed through the given print function, the code runs as it is.
 * Each template line stays one script line; a line that holds only a code block prints nothing.
 */
public class JsspCompiler {

    public String readAndCompile(String path, String printFn) throws Exception {
        InputStream in = JsspCompiler.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new FileNotFoundException(path);
        String src;
        try {
            // The whole template is read at once as UTF-8.
            src = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        StringBuilder js = new StringBuilder();
        int pos = 0;
        while (pos < src.length()) {
            int open = src.indexOf("<%", pos);
            if (open < 0) {
                printText(js, src.substring(pos), printFn);
                break;
            }
            int close = src.indexOf("%>", open + 2);
            if (close < 0) throw new Exception(path + ": <% without %>");
            int next = close + 2;
            int end = open;
            String code = src.substring(open + 2, close);
            // "<%=" prints its expression in place and adds no line break.
            if (code.startsWith("=")) {
                code = printFn + "(" + code.substring(1) + ");";
            } else {
                // Start of the line holding "<%"; on the first line lastIndexOf gives -1, so 0.
                int bol = src.lastIndexOf('\n', open - 1) + 1;
                int eol = src.indexOf('\n', next);
                if (eol < 0) eol = src.length();
                // A block alone on its line, and not on a line already partly emitted (bol >=
                // pos), drops its indentation and newline and ends its code with a newline. For
                // example, "  <% if (x) { %>\n" becomes "if (x) {\n".
                if (bol >= pos && src.substring(bol, open).isBlank() && src.substring(next, eol).isBlank()) {
                    end = bol;
                    // Clamped for a last line with no newline.
                    next = Math.min(eol + 1, src.length());
                    code += "\n";
                }
            }
            printText(js, src.substring(pos, end), printFn);
            js.append(code);
            pos = next;
        }
        return js.toString();
    }

    private static void printText(StringBuilder js, String text, String printFn) {
        // The lookbehind keeps each newline on its piece: "a\nb" splits into "a\n" and "b".
        for (String line : text.split("(?<=\n)")) {
            if (line.isEmpty()) continue;
            boolean nl = line.endsWith("\n");
            // Backslashes are doubled first, so the backslashes added by the later escapes are not
            // doubled again.
            String s = line.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
            js.append(printFn).append("(\"").append(s).append("\");");
            // The line break goes outside the string, so each template line stays one script line.
            if (nl) js.append('\n');
        }
    }
}
