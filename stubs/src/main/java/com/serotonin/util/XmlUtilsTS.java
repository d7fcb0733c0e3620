/* Stand-in for the host platform (stubs/: no registry serves it). DOM parsing, building and writing with the JDK. */
package com.serotonin.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtilsTS {
    private static DocumentBuilder builder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document parse(File file) throws IOException, SAXException {
        return builder().parse(file);
    }

    public static Document parse(Reader reader) throws IOException, SAXException {
        return builder().parse(new InputSource(reader));
    }

    public static Document newDocument() {
        return builder().newDocument();
    }

    public static Element appendElement(Node parent, String name) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(doc.createElement(name));
    }

    public static Element appendTextElement(Element parent, String name, String text) {
        Element element = appendElement(parent, name);
        element.setTextContent(text);
        return element;
    }

    public static List<Element> getChildElements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getNodeName()))
                result.add((Element) node);
        return result;
    }

    public static Element getChildElement(Element parent, String name) {
        List<Element> children = getChildElements(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static String getChildElementText(Element parent, String name) {
        Element child = getChildElement(parent, name);
        return child == null ? null : child.getTextContent();
    }

    public static boolean getChildElementTextAsBoolean(Element parent, String name, boolean defaultValue) {
        String text = getChildElementText(parent, name);
        return text == null ? defaultValue : Boolean.parseBoolean(text.trim());
    }

    /** Every descendant element with the name. */
    public static List<Element> getDeepElements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
            result.add((Element) nodes.item(i));
        return result;
    }

    public static void writeXml(Document doc, Writer writer) throws IOException {
        writeXml(doc, new StreamResult(writer), null, 0, false, null);
    }

    /** Writes the document in the encoding (UTF-8 if null), indented by that many spaces, with or without the XML declaration; no caller sets a DOCTYPE. */
    public static void writeXml(Document doc, Result result, String encoding, int indent, boolean declaration,
            String doctypeSystem) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            if (indent > 0) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));
            }
            transformer.transform(new DOMSource(doc), result);
        }
        catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
