/*
 * Wraps one vCard property held as an XML element, such as a phone number or address, so it can be
 * edited and sent back as XML. fromXml turns an element's children into an optional modifier plus
 * a list of name/value pairs, and toXml builds a fresh element from those fields. The object is
 * Serializable, so it can travel as an Intent extra to and from the editor screen, which changes
 * its values and modifier in place.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.text.TextUtils;

import com.dalnono.prontoapp.android.util.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML wrapper for vCard item
 *
 */
public class VCardElement implements Serializable {
    /**
     * Child elements with these names are dropped during parsing, so they never appear among the
     * values and are not written back by toXml.
     */
    private static List<String> skippedValues = Arrays.asList("USERID", "NUMBER");

    private String tag;
    private String modifier;
    /**
     * Holds name/value pairs in document order; addValue keeps it free of duplicates by equals,
     * but setValues replaces it wholesale with no such check.
     */
    private List<VCardElementValue> values = new ArrayList<VCardElementValue>();
    private String id;

    public VCardElement() {
    }

    public VCardElement(String tag, String modifier) {
        this.tag = tag;
        this.modifier = modifier;
    }

    /**
     * The first child becomes the modifier only when the element has more than one child, that
     * child is not VALUE, the tag is not ORG, and the child is empty. For example,
     * <TEL><WORK/><VALUE>5</VALUE></TEL> gives modifier WORK and one value VALUE=5, while
     * <TEL><WORK/></TEL> has a single child, so WORK is stored as a value instead.
     */
    public static VCardElement fromXml(Element element) {
        VCardElement item = new VCardElement();
        item.setTag(element.getTagName());
        final NodeList list = element.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            final Node node = list.item(i);
            if (i == 0 && list.getLength() > 1 && !"VALUE".equals(node.getNodeName()) && !"ORG".equals(item.getTag()) && node.getChildNodes().getLength() == 0) {
                item.setModifier(node.getNodeName());
            } else {
                if (skippedValues.contains(node.getNodeName())) {
                    continue; //Do not add some data to vcard items
                }
                item.addValue(new VCardElementValue(node.getNodeName(), XMLUtils.getTextContent(node)));
            }
        }

        return item;
    }

    /**
     * A new Document is created on each call, so the returned element belongs to that document,
     * and a caller must import it before adding it to another document. A single value is always
     * written as a VALUE element whatever its stored name. With two or more values, each keeps its
     * own name.
     */
    public Element toXml() throws ParserConfigurationException {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element result = doc.createElement(this.tag);
        if (hasModifier()) {
            result.appendChild(doc.createElement(modifier));
        }
        if (values.size() == 1) {
            final Element valueElement = doc.createElement("VALUE");
            valueElement.setTextContent(values.get(0).getValue());
            result.appendChild(valueElement);
        } else {
            for (VCardElementValue element : values) {
                final Element valueNode = doc.createElement(element.getName());
                valueNode.setTextContent(element.getValue());
                result.appendChild(valueNode);
            }
        }

        return result;
    }

    /**
     * The duplicate check relies on VCardElementValue.equals. The method is synchronized, but
     * getValues and setValues are not.
     */
    public synchronized void addValue(VCardElementValue value) {
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public List<VCardElementValue> getValues() {
        return values;
    }

    public void setValues(List<VCardElementValue> values) {
        this.values = values;
    }

    /**
     * An empty string counts as no modifier, so toXml writes no modifier child for it.
     */
    public boolean hasModifier() {
        return !TextUtils.isEmpty(modifier);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
