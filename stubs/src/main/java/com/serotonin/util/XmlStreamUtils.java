/* Stand-in for the host platform (stubs/: no registry serves it). Writes XML as a stream, escaping text and attributes. */
package com.serotonin.util;

import java.io.IOException;
import java.io.Writer;

public class XmlStreamUtils {
    private final Writer out;
    private boolean tagOpen;

    public XmlStreamUtils(Writer out) {
        this.out = out;
    }

    public void startElement(String name) throws IOException {
        closeTag();
        out.write("<" + name);
        tagOpen = true;
    }

    /** Adds an attribute to the element just started. */
    public void writeAttribute(String name, String value) throws IOException {
        out.write(" " + name + "=\"" + escape(value).replace("\"", "&quot;") + "\"");
    }

    public void writeText(String text) throws IOException {
        closeTag();
        out.write(escape(text));
    }

    public void writeTextElement(String name, String text) throws IOException {
        startElement(name);
        writeText(text);
        endElement(name);
    }

    public void endElement(String name) throws IOException {
        closeTag();
        out.write("</" + name + ">");
    }

    private void closeTag() throws IOException {
        if (tagOpen)
            out.write(">");
        tagOpen = false;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
