/*
 * Robolectric unit tests of the contact vCard model and its helpers, with no login. They cover
 * parsing a vCard XML element into a tag, an optional modifier and named values, writing it back,
 * choosing the fixed field label for a tag and type, removing phone formatting, and the type
 * choices the modifier spinner adapter offers.
 */
package com.dalnono.prontoapp.android.view.contacts;

import static org.junit.Assert.assertEquals;

import com.dalnono.stubs.ximss.XimssServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VCardTest {

    /** "TAG modifier: NAME=value ..." */
    private static String parsed(String text) throws Exception {
        VCardElement element = VCardElement.fromXml(XimssServer.parse(text));
        StringBuilder sb = new StringBuilder(element.getTag()).append(' ').append(element.hasModifier() ? element.getModifier() : "-").append(':');
        for (VCardElementValue value : element.getValues()) {
            sb.append(' ').append(value.getName()).append('=').append(value.getValue());
        }
        return sb.toString();
    }

    @Test
    public void parsingTakesALeadingEmptyTypeAsModifier() throws Exception {
        assertEquals("EMAIL HOME: VALUE=a@b.example", parsed("<EMAIL><HOME/><VALUE>a@b.example</VALUE></EMAIL>"));
        // Only VALUE is among the values; the NUMBER and USERID children are left out.
        assertEquals("TEL CELL: VALUE=+1 555", parsed("<TEL><CELL/><NUMBER>1</NUMBER><VALUE>+1 555</VALUE><USERID>u</USERID></TEL>"));
        // an ORG's parts and a lone child are values, even when empty
        assertEquals("ORG -: ORGNAME= ORGUNIT=Lab", parsed("<ORG><ORGNAME/><ORGUNIT>Lab</ORGUNIT></ORG>"));
        assertEquals("URL -: VALUE=", parsed("<URL><VALUE/></URL>"));
        // Two equal VALUE children give a single value.
        assertEquals("NOTE -: VALUE=x", parsed("<NOTE><VALUE>x</VALUE><VALUE>x</VALUE></NOTE>"));
        // written back with its modifier
        String tel = "<TEL><CELL/><VALUE>+1 555</VALUE></TEL>";
        // Round trip: the parsed TEL writes back as the same XML text, modifier included.
        assertEquals(tel, XimssServer.toText(VCardElement.fromXml(XimssServer.parse(tel)).toXml()));
    }

    private static String label(String text) throws Exception {
        int index = ContactActivity.findFixedFieldIndex(XimssServer.parse(text));
        // The label is read from fixedFields at index plus 2, two places after the entry the
        // lookup finds; a negative index means there is no fixed field.
        return index < 0 ? null : ContactActivity.fixedFields[index + 2];
    }

    @Test
    public void typesPickTheFieldLabel() throws Exception {
        assertEquals("Home Email", label("<EMAIL><HOME/><VALUE>a</VALUE></EMAIL>"));
        assertEquals("Email", label("<EMAIL><VALUE>a</VALUE></EMAIL>"));
        // The FAX type has no label of its own and falls back to the plain Phone label.
        assertEquals("Phone", label("<TEL><FAX/><VALUE>1</VALUE></TEL>"));
        assertEquals("Work Address", label("<ADR><WORK/><STREET>s</STREET></ADR>"));
        // NOTE has no fixed field, so the lookup gives a negative index.
        assertEquals(null, label("<NOTE><VALUE>n</VALUE></NOTE>"));
        // Spaces, parentheses and dashes are removed from a number: +1 (555) 01-99 becomes
        // +15550199.
        assertEquals("+15550199", ContactActivity.removeTelFormat("+1 (555) 01-99"));
        // An address is returned unchanged, its dash kept.
        assertEquals("a-1@b.example", ContactActivity.removeTelFormat("a-1@b.example"));
    }

    private static List<Object> items(VCardModifierSpinnerAdapter adapter) {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(adapter.getItem(i));
        }
        return result;
    }

    @Test
    public void modifiersOfferTheTagsTypesAndTheItemsOwn() {
        VCardModifierSpinnerAdapter tel = new VCardModifierSpinnerAdapter(RuntimeEnvironment.getApplication(), "TEL");
        assertEquals(Arrays.asList("HOME", "WORK", "CELL", "OTHER"), items(tel));
        assertEquals(Arrays.asList("HOME", "WORK"), items(new VCardModifierSpinnerAdapter(RuntimeEnvironment.getApplication(), "EMAIL")));
        // An added type goes to the end of the list, and CELL, which is already offered, is not
        // added twice.
        tel.addModifier("FAX");
        tel.addModifier("CELL");
        assertEquals(Arrays.asList("HOME", "WORK", "CELL", "OTHER", "FAX"), items(tel));
        // FAX is found at its appended position, 4.
        assertEquals(4, tel.getItemIndex("FAX"));
    }
}
