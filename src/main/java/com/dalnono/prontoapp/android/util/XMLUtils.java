/*
 * Helpers over the W3C DOM that find child elements by tag and namespace, read and replace text,
 * and convert between elements and XML text. isTag is the shared matcher for the lookup and
 * removal methods. The conversion methods log failures through DebugLog and return null instead of
 * throwing. Parsing and serializing use a DocumentBuilder or Transformer that is either created
 * per call or passed in by the caller.
 */
package com.dalnono.prontoapp.android.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtils {

    // a child element with this tag (any tag for null) and this namespace (any for null)
    private static boolean isTag(Node node, String tag, String namespace) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        // Nodes built without namespace support have no local name, so the plain node name is
        // compared instead.
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        if (tag != null && !tag.equals(name)) {
            return false;
        }
        // The namespace matches either the resolved namespace URI or a literal xmlns attribute on
        // the element itself.
        return namespace == null || namespace.equals(node.getNamespaceURI()) || namespace.equals(((Element) node).getAttribute("xmlns"));
    }

    public static Element getElementByTag(Element parent, String tag) {
        return getElementByTag(parent, tag, null, 0);
    }

    // the index-th child element with this tag and namespace, or null
    public static Element getElementByTag(Element parent, String tag, String namespace, int index) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // index is decremented only for matching elements, so index 0 returns the first match
            // and index 1 the second; non-element nodes and other tags don't count.
            if (isTag(node, tag, namespace) && index-- == 0) {
                return (Element) node;
            }
        }
        return null;
    }

    public static String getTextContent(Node node) {
        return node == null ? null : node.getTextContent();
    }

    public static String getTextContentByTag(Element parent, String tag) {
        return getTextContent(getElementByTag(parent, tag));
    }

    public static String getTextContentByTag(Element parent, String tag, String namespace, int index) {
        return getTextContent(getElementByTag(parent, tag, namespace, index));
    }

    // the text of the first element with this tag at any depth
    public static String getTextContentByTagRecursive(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        // Depth-first: a child's subtree is searched before its later siblings, and a matching
        // element returns its text even when that text is empty, which ends the search.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTag(node, tag, null)) {
                return node.getTextContent();
            }
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String result = getTextContentByTagRecursive((Element) node, tag);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    // the node with its own tag as XML text; verbose = indented, for the log
    public static String getStringFromNode(Node node, boolean verbose) {
        if (node == null) {
            return null;
        }
        try {
            // A new Transformer is made on each call; omitting the declaration keeps the output to
            // the node's own markup.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, verbose ? "yes" : "no");
            return toText(node, transformer);
        } catch (Exception err) {
            DebugLog.err("failed to convert XML to text", err);
            return null;
        }
    }

    public static void setTextContent(Element element, String text) {
        // Null clears the element, because setting text removes all of its children.
        element.setTextContent(text == null ? "" : text);
    }

    // parses the text and appends it to the parent as a child element
    public static void setTextContentAsNode(Element parent, String xmlText) {
        Element xml = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            xml = convertFromText(xmlText, factory.newDocumentBuilder());
        } catch (Exception err) {
            DebugLog.err("failed to create an XML parser", err);
        }
        if (xml != null) {
            // The parsed element belongs to another Document, so it must be deeply imported before
            // it can be appended; text that fails to parse leaves the parent unchanged.
            parent.appendChild(parent.getOwnerDocument().importNode(xml, true));
        }
    }

    // sets the text of the innermost last element, keeping the structure (e.g. PHOTO/BINVAL)
    public static void replaceTextContent(Element element, String text) {
        // Descends into the last element child at each level, so for PHOTO holding TYPE and BINVAL
        // only BINVAL's text changes; an element with no element children gets its text set
        // directly.
        for (Node node = element.getLastChild(); node != null; node = node.getPreviousSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                replaceTextContent((Element) node, text);
                return;
            }
        }
        setTextContent(element, text);
    }

    // removes the children with this tag, or all children for null
    public static void removeAllChilds(Element element, String tag) {
        Node node = element.getFirstChild();
        while (node != null) {
            // The next sibling is read before removal, because a removed node no longer links to
            // its siblings.
            Node next = node.getNextSibling();
            if (tag == null || isTag(node, tag, null)) {
                element.removeChild(node);
            }
            node = next;
        }
    }

    private static String toText(Node node, Transformer transformer) throws Exception {
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    public static String convertToText(Element element, Transformer transformer) {
        if (element == null) {
            return null;
        }
        try {
            return toText(element, transformer);
        } catch (Exception err) {
            DebugLog.err("failed to convert XML to text", err);
            return null;
        }
    }

    public static Element convertFromText(String text, DocumentBuilder builder) {
        if (text == null) {
            return null;
        }
        try {
            // DocumentBuilder isn't thread-safe; locking it while parsing lets callers share one
            // builder.
            synchronized (builder) {
                return builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
            }
        } catch (Exception err) {
            DebugLog.err("failed to parse XML text", err);
            return null;
        }
    }
}
