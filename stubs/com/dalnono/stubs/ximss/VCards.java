/*
 * STAND-IN, not the product: the vCard conversion of the XIMSS server stand-in (see
 * XimssServer): a text vCard (RFC 2426) becomes the XML vCard that XIMSS sends:
 * <vCard><TEL><CELL/><VALUE>..</VALUE></TEL><N><FAMILY>..</FAMILY>..</N>
 * <PHOTO><JPEG/><BINVAL>..</BINVAL></PHOTO>..</vCard>.
 */
package com.dalnono.stubs.ximss;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VCards {

    /** The parts of the structured properties, the last one repeating. */
    private static final Map<String, String[]> PARTS = new HashMap<>();

    static {
        PARTS.put("N", new String[] {"FAMILY", "GIVEN", "MIDDLE", "PREFIX", "SUFFIX"});
        PARTS.put("ADR", new String[] {"POBOX", "EXTADD", "STREET", "LOCALITY", "REGION", "PCODE", "CTRY"});
        PARTS.put("ORG", new String[] {"ORGNAME", "ORGUNIT"});
    }

    public static Element toXML(String text, Document doc) {
        Element vCard = doc.createElement("vCard");
        for (String line : text.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] params = line.substring(0, colon).split(";");
            String name = params[0].substring(params[0].indexOf('.') + 1).toUpperCase();
            if (name.equals("BEGIN") || name.equals("END") || name.equals("VERSION")) {
                continue;
            }
            Element property = doc.createElement(name);
            for (int i = 1; i < params.length; i++) {
                String types = params[i].toUpperCase().startsWith("TYPE=") ? params[i].substring(5) : params[i];
                for (String type : types.split(",")) {
                    if (type.matches("[A-Za-z][A-Za-z0-9-]*")) {
                        property.appendChild(doc.createElement(type.toUpperCase()));
                    }
                }
            }
            String value = line.substring(colon + 1);
            String[] parts = PARTS.get(name);
            if (parts == null) {
                add(property, name.equals("PHOTO") ? "BINVAL" : "VALUE", value);
            } else {
                String[] values = value.split("(?<!\\\\);", -1);
                for (int i = 0; i < values.length; i++) {
                    add(property, parts[Math.min(i, parts.length - 1)], values[i]);
                }
            }
            vCard.appendChild(property);
        }
        return vCard;
    }

    private static void add(Element property, String tag, String value) {
        Element child = property.getOwnerDocument().createElement(tag);
        child.setTextContent(value.replace("\\n", "\n").replace("\\N", "\n").replaceAll("\\\\([,;\\\\])", "$1"));
        property.appendChild(child);
    }
}
