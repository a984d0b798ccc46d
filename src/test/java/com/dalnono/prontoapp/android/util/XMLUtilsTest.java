/*
 * Checks XMLUtils helpers on elements that XMLUtils.convertFromText parses with a namespace-aware
 * builder. Lookups by tag look only at direct element children unless the name says Recursive. A
 * null tag or namespace matches any, and the index counts only matches. The other tests cover
 * reading and setting text, turning an XML string into nodes and back into text, and removing
 * children.
 */
package com.dalnono.prontoapp.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XMLUtilsTest {

    private DocumentBuilder builder;

    @Before
    public void setUp() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the xmlns attributes in the samples give elements their
        // namespace.
        factory.setNamespaceAware(true);
        builder = factory.newDocumentBuilder();
    }

    private Element xml(String text) {
        return XMLUtils.convertFromText(text, builder);
    }

    @Test
    public void lookupsAmongDirectChildren() {
        Element msg = xml("<readIM>text<body>hi</body><x xmlns='jabber:x:conference'/>"
                + "<x xmlns='http://jabber.org/protocol/muc#user'><status code='110'/></x><p><body>deep</body></p></readIM>");
        assertEquals("hi", XMLUtils.getTextContentByTag(msg, "body"));
        assertNull(XMLUtils.getElementByTag(msg, "status"));
        // The element children are body, x, x, p, and the leading text node is skipped. So index 1
        // is the first x, and index 4 is past the end.
        assertEquals("x", XMLUtils.getElementByTag(msg, null, null, 1).getTagName());
        assertNull(XMLUtils.getElementByTag(msg, null, null, 4));
        // Index 0 here is the second x, the only one in that namespace.
        Element muc = XMLUtils.getElementByTag(msg, "x", "http://jabber.org/protocol/muc#user", 0);
        assertEquals("110", XMLUtils.getElementByTag(muc, "status", null, 0).getAttribute("code"));
        assertNull(XMLUtils.getElementByTag(msg, "x", "http://jabber.org/protocol/muc#user", 1));
        assertNull(XMLUtils.getElementByTag(null, "body"));
        assertNull(XMLUtils.getTextContentByTag(msg, "subject"));
        // p is a direct child, and its text includes that of its nested body.
        assertEquals("deep", XMLUtils.getTextContentByTagRecursive(msg, "p"));
    }

    @Test
    public void namespaceOfALocallyBuiltElement() {
        Element msg = xml("<readIM/>");
        Element x = msg.getOwnerDocument().createElement("x");
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
        msg.appendChild(x);
        // An element created without a namespace still matches through its xmlns attribute.
        assertEquals(x, XMLUtils.getElementByTag(msg, "x", "http://jabber.org/protocol/muc#user", 0));
    }

    @Test
    public void textContent() {
        Element vCard = xml("<vCard><ORG><ORGNAME>Acme</ORGNAME><ORGUNIT>A</ORGUNIT><ORGUNIT/></ORG>"
                + "<x xmlns='vcard-temp:x:update'><photo>abc</photo></x></vCard>");
        Element org = XMLUtils.getElementByTag(vCard, "ORG");
        // An empty element gives an empty string, while a missing one gives null.
        assertEquals("", XMLUtils.getTextContentByTag(org, "ORGUNIT", null, 1));
        // The recursive lookup finds photo inside x, below the direct children.
        assertEquals("abc", XMLUtils.getTextContentByTagRecursive(vCard, "photo"));
        assertNull(XMLUtils.getTextContentByTagRecursive(vCard, "hash"));
        assertNull(XMLUtils.getTextContent(null));
        XMLUtils.setTextContent(org, null);
        assertEquals("<ORG/>", XMLUtils.getStringFromNode(org, false));
    }

    @Test
    public void nodeAsTextAndBack() throws Exception {
        String sdp = "<sdp ip=\"[10.0.0.1]\"><media type=\"audio\"/></sdp>";
        Element call = xml("<callAccept/>");
        // The string is parsed into elements of the call's own document and is written back out
        // unchanged.
        XMLUtils.setTextContentAsNode(call, sdp);
        Element media = (Element) XMLUtils.getElementByTag(call, "sdp").getElementsByTagName("media").item(0);
        assertEquals(call.getOwnerDocument(), media.getOwnerDocument());
        assertEquals(sdp, XMLUtils.getStringFromNode(XMLUtils.getElementByTag(call, "sdp"), false));
        assertNull(XMLUtils.getStringFromNode(null, false));
        XMLUtils.setTextContentAsNode(call, "<sdp>");
        // Text that does not parse still leaves the call with exactly one child.
        assertEquals(1, call.getChildNodes().getLength());
        String text = XMLUtils.convertToText(call, TransformerFactory.newInstance().newTransformer());
        // Writing out, parsing in and writing again gives the same text.
        assertEquals(text, XMLUtils.convertToText(xml(text), TransformerFactory.newInstance().newTransformer()));
        assertNull(xml("<vCard>"));
    }

    @Test
    public void replaceKeepsStructureAndRemoveChilds() {
        Element photo = xml("<PHOTO><JPEG/><BINVAL/></PHOTO>");
        // The text goes into BINVAL while JPEG stays, and the whole subtree's text is then AAAA.
        XMLUtils.replaceTextContent(photo, "AAAA");
        assertEquals("<PHOTO><JPEG/><BINVAL>AAAA</BINVAL></PHOTO>", XMLUtils.getStringFromNode(photo, false));
        assertEquals("AAAA", XMLUtils.getTextContent(photo));
        XMLUtils.removeAllChilds(photo, "JPEG");
        assertEquals("<PHOTO><BINVAL>AAAA</BINVAL></PHOTO>", XMLUtils.getStringFromNode(photo, false));
        // A null name removes every child.
        XMLUtils.removeAllChilds(photo, null);
        assertEquals(0, photo.getChildNodes().getLength());
    }
}
