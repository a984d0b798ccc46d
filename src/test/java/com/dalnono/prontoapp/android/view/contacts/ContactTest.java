/*
 * Robolectric tests of one contact's screen and its editor, run against the server through
 * ProntoHost. They cover viewing and editing a vCard with its photo, merging a card whose full
 * name is empty, adding a contact with a presence request, deleting from the address book or the
 * roster, and the actions for call, chat, file sending and system apps. The helpers create an
 * account whose book holds a given vCard, log in, and open the contact by its row in the contacts
 * list; tap finds vCard items by the value they show. Results are checked in the screen text, in
 * the intents the host records, and in the files the server stores in the account's folder.
 */
package com.dalnono.prontoapp.android.view.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.Peer;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.view.im.ChatActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * The screen text in viewEditSave does not show the X-AIM entry, and it lists the first email
     * before the phone even though the card has the phone first.
     */
    private static final String EVE = "<vCard><FN><VALUE>Eve Example</VALUE></FN><UID><VALUE>u1</VALUE></UID>"
            + "<X-AIM><VALUE>eve1</VALUE></X-AIM><TEL><CELL/><VALUE>+1 (555) 01-99</VALUE></TEL>"
            + "<EMAIL><WORK/><VALUE>eve@example.com</VALUE></EMAIL><ORG><ORGNAME>Acme</ORGNAME></ORG>"
            + "<URL><VALUE>www.example.com</VALUE></URL><EMAIL><WORK/><VALUE>eve@home.example</VALUE></EMAIL></vCard>";
    /**
     * JUnit makes a new instance for each test, so each test gets its own host through this field.
     */
    private final ProntoHost host = new ProntoHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** A new account with this card in its address book, logged in, the contact's screen open. */
    private void openBookContact(String user, String vCard, String name) throws Exception {
        // Every account here uses the user name plus -pw as its password, and login below repeats
        // that pattern.
        ProntoHost.server().addAccount(user, user + "-pw", "MobilePronto", user);
        // The card is on the server before the login, so open only has to wait for the app to list
        // it.
        Peer.addToBook(user, user + "-pw", vCard);
        host.login(user, user + "-pw");
        open(name);
    }

    private void open(String name) throws Exception {
        // The list fills in after the login, so the test polls; row is evaluated again on each
        // poll.
        host.waitFor(name, () -> row(name) >= 0);
        // The row is looked up again here because the list can change between the wait and the
        // click.
        host.clickItem(R.id.contacts_list, row(name), false);
    }

    private int row(String name) {
        // Lets the app's delayed list updates run before the list is read, so a list that just
        // changed is seen.
        host.advance(2);
        ListView list = (ListView) host.find(R.id.contacts_list);
        for (int i = 0; i < list.getCount(); i++) {
            // The real name must match exactly; the first matching row is returned, and -1 when no
            // row matches.
            if (name.equals(((CGPContact) list.getItemAtPosition(i)).getRealName())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the vCard item showing this value on the screen on top. */
    private void tap(String value) {
        // The contact's view screen and the editor hold their items in different containers, so
        // the container is chosen by the screen on top.
        ViewGroup items = (ViewGroup) host.find(host.top() instanceof ContactActivity ? R.id.contact_vcard : R.id.vcard_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (value.equals(((TextView) items.getChildAt(i).findViewById(R.id.vcard_value)).getText().toString())) {
                // The loop does not stop at a match, so every item showing the value is clicked,
                // and the host settles after each click.
                items.getChildAt(i).findViewById(R.id.vcard_view_root).performClick();
                host.settle();
            }
        }
    }

    private void shows(String part) {
        assertTrue(host.describe(), host.describe().contains(part));
    }

    private static String stored(String user, String name) throws Exception {
        File file = new File(ProntoHost.server().getAccount(user).folder, name);
        // A missing file reads as an empty string, and the deletion waits in
        // deleteAsksThenRemovesFromBookOrRoster depend on that.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private int photoWidth() {
        // The width of the bitmap the contact photo shows, which tells the 100-pixel card photo
        // from the 40-pixel picked one.
        return ((BitmapDrawable) ((ImageView) host.find(R.id.contactImage)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void viewEditSave() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 100 by 100 JPEG, embedded below in the card as a base64 PHOTO.
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        openBookContact("ann", EVE.replace("</vCard>", "<PHOTO><JPEG/><BINVAL>"
                + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "</BINVAL></PHOTO></vCard>"), "Eve Example");
        assertEquals(100, photoWidth());
        shows("Eve Example | Offline | Acme | Call | Chat | Send file | Work Email | eve@example.com"
                + " | Mobile Phone | +1 (555) 01-99 | URL | www.example.com | Work Email | eve@home.example");
        host.click(R.id.edit_button);
        tap("+1 (555) 01-99");
        Spinner type = (Spinner) host.find(R.id.vcard_category_selector);
        // The type spinner opens on the item's own type, CELL.
        assertEquals("CELL", type.getSelectedItem());
        host.type(R.id.vcard_value, "+1 555 0111");
        // For TEL the adapter lists HOME, WORK, CELL, OTHER (see VCardTest), so index 1 is WORK
        // and the phone is saved as Work Phone.
        type.setSelection(1);
        host.click(R.id.contact_edit_save_button);
        // The first save returns to the contact editor, which lists the edited phone as Work Phone
        // +1 555 0111.
        shows("Edit contact | Save | Eve Example | Acme | Merge with server card | Work Email | eve@example.com | Work Phone | +1 555 0111");
        host.click(R.id.contactImage);
        // Tapping the photo records an image pick through GET_CONTENT with crop set to true, as
        // the first intent shown.
        String crop = host.getShown().get(0);
        assertTrue(crop, crop.startsWith("#Intent;action=android.intent.action.GET_CONTENT;type=image/*;") && crop.contains("S.crop=true"));
        // Answers that pick with a 40 by 40 bitmap in the data extra.
        shadowOf(host.top()).receiveResult(Intent.parseUri(crop, 0), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // The second save leaves the editor for the contact's screen, which now shows the 40-pixel
        // photo.
        host.click(R.id.contact_edit_save_button);
        assertEquals(40, photoWidth());
        shows("ContactActivity: Pronto | Back | Edit | Eve Example | Offline | Acme | Call | Chat | Send file | Work Email | eve@example.com | Work Phone");
        host.click(R.id.back_button);
        // Opening the contact again from the list checks that the change lasts beyond the screen
        // that made it.
        open("Eve Example");
        shows("Work Phone | +1 555 0111");
    }

    @Test
    public void emptyFullNameAndACompanyTypedAfterTheMerge() throws Exception {
        // Only X-FILE-AS carries a name and FN is empty, yet the contact is listed as Fay Fox.
        openBookContact("fred", "<vCard><X-FILE-AS><VALUE>Fay Fox</VALUE></X-FILE-AS><FN/>"
                + "<EMAIL><VALUE>fay@example.com</VALUE></EMAIL></vCard>", "Fay Fox");
        host.click(R.id.edit_button);
        host.click(R.id.merge_vcard);
        // The company is set on the first field of the occupation-and-company editor directly,
        // instead of through host.type.
        host.click(R.id.contact_occupation_and_company);
        ((TextView) ((ViewGroup) host.find(R.id.vcard_fields)).getChildAt(0).findViewById(R.id.vcard_value)).setText("Acme");
        // Two saves are needed: the first closes the field editor, the second saves the contact.
        host.click(R.id.contact_edit_save_button);
        host.click(R.id.contact_edit_save_button);
        // After the merge the name is still Fay Fox, and the typed company is shown.
        shows("ContactActivity: Pronto | Back | Edit | Fay Fox | Offline | Acme");
    }

    @Test
    public void addWithPresenceRequest() throws Exception {
        ProntoHost.server().addAccount("bea", "bea-pw", "MobilePronto", "Bea Bell");
        ProntoHost.server().addAccount("cy", "cy-pw", "MobilePronto", "Cy Cole");
        host.login("bea", "bea-pw");
        host.click(R.id.addContactButton);
        host.click(R.id.contactName);
        host.type(R.id.vcard_value, "Cy Cole");
        host.click(R.id.contact_edit_save_button);
        // Presence cannot be requested while the contact has only a name; the option appears once
        // an email is added.
        assertFalse(host.describe().contains("Request presence"));
        host.click(R.id.add_new_email);
        host.type(R.id.vcard_value, "cy@pronto.example");
        host.click(R.id.contact_edit_save_button);
        host.click(R.id.add_new_phone);
        host.type(R.id.vcard_value, "+1 555 0100");
        host.click(R.id.contact_edit_save_button);
        host.click(R.id.add_new_address);
        // The third child of the address editor holds the street, as the STREET stored in the card
        // shows.
        ViewGroup fields = (ViewGroup) host.find(R.id.vcard_fields);
        ((TextView) fields.getChildAt(2).findViewById(R.id.vcard_value)).setText("1 Main St");
        host.click(R.id.contact_edit_save_button);
        host.click(R.id.add_new_url);
        host.type(R.id.vcard_value, "cy.example.com");
        host.click(R.id.contact_edit_save_button);
        // The address is shown as the street followed by two empty parts: 1 Main St,,.
        shows("Cy Cole | , | Request presence | Work Email | cy@pronto.example | Work Phone | +1 555 0100"
                + " | Work Address | 1 Main St,, | URL | cy.example.com");
        // This option is checked only now, once the contact has an email to send the request to.
        host.click(R.id.request_presence_option);
        host.click(R.id.contact_edit_save_button);
        assertEquals("Presence request sent to cy@pronto.example", ShadowToast.getTextOfLatestToast());
        // The request adds cy to bea's roster file on the server.
        host.waitFor("the roster entry", () -> stored("bea", "roster.txt").startsWith("cy@pronto.example to"));
        // The card itself is stored as item 1 of the $Contacts$ mailbox.
        assertTrue(stored("bea", "mailboxes/$Contacts$/1.xml").contains("<STREET>1 Main St</STREET>"));
        // the address-book sync brings the card back onto the same contact
        host.menu(R.id.contactsMenuRefresh);
        // Waits until the contact found by its peer address carries the book card's UID 1.
        host.waitFor("the book's copy", () -> CGPContact.getByNetPeer("cy@pronto.example").getMailboxUID() == 1);
        // The roster entry and the book card appear as one row, not two.
        assertEquals(0, row("Cy Cole"));
        assertEquals(1, ((ListView) host.find(R.id.contacts_list)).getCount());
    }

    @Test
    public void deleteAsksThenRemovesFromBookOrRoster() throws Exception {
        ProntoHost.server().addAccount("gus", "gus-pw", "MobilePronto", "Gus Gray");
        // gus is in dee's roster before dee logs in, so Gus Gray is a roster contact, while Fay
        // Fox comes from the book.
        Files.write(new File(ProntoHost.server().addAccount("dee", "dee-pw", "MobilePronto", "Dee").folder, "roster.txt").toPath(),
                "gus@pronto.example to Gus Gray\n".getBytes());
        openBookContact("dee", "<vCard><FN><VALUE>Fay Fox</VALUE></FN><EMAIL><VALUE>fay@example.com</VALUE></EMAIL></vCard>", "Fay Fox");
        host.menu(R.id.contactMenuDelete);
        assertEquals("Delete contact: Delete this contact?", host.dialogText());
        // Cancelling leaves the contact's screen open.
        host.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        shows("ContactActivity: Pronto | Back | Edit | Fay Fox");
        host.menu(R.id.contactMenuDelete);
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deleting a book contact empties the stored card file.
        host.waitFor("the book's card removed", () -> stored("dee", "mailboxes/$Contacts$/1.xml").isEmpty());
        assertEquals(-1, row("Fay Fox"));
        open("Gus Gray");
        Peer gus = ProntoHost.peer("gus", "gus-pw");
        // gus connects as a separate client and sets himself online; the test expects a null
        // reply.
        Element presence = gus.request("presenceSet");
        presence.appendChild(gus.request("presence")).setTextContent("online");
        assertNull(gus.send(presence));
        // Gus is deleted while his presence is known, and his line then leaves dee's roster file.
        host.waitFor("Gus online on his screen", () -> host.describe().contains("Gus Gray | Online"));
        gus.close();
        host.menu(R.id.contactMenuDelete);
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the roster entry removed", () -> stored("dee", "roster.txt").isEmpty());
        assertEquals(-1, row("Gus Gray"));
    }

    @Test
    public void actionsOpenScreensAndSystemApps() throws Exception {
        // A phone file for the Send file step to pick later.
        Environment.getExternalStorageDirectory().mkdirs();
        Files.write(new File(Environment.getExternalStorageDirectory(), "photo.jpg").toPath(), "JPEG".getBytes());
        openBookContact("eli", EVE, "Eve Example");
        tap("+1 (555) 01-99");
        host.dialogItem("Phone call");
        // The call intent carries the number with its formatting removed (+1 (555) 01-99 becomes
        // +15550199, as removeTelFormat gives in VCardTest) and a pstn mode extra.
        assertEquals("tel:+15550199#Intent;action=android.intent.action.CALL;S.com.dalnono.prontoapp.mode=pstn;end", host.getShown().get(0));
        tap("eve@example.com");
        host.dialogItem("E-mail");
        // Shown intents accumulate, so each action is checked at its own index: 0, 1, then 2.
        assertEquals("#Intent;action=android.intent.action.SEND;type=message/rfc822;end", host.getShown().get(1));
        tap("www.example.com");
        assertEquals("http://www.example.com", host.getShown().get(2));
        host.click(R.id.contactCallButton);
        host.dialogItem("Call");
        // A call through the app is refused and reported in an error dialog.
        assertEquals("Error: Call operation failed", host.dialogText());
        host.click(R.id.contactChatButton);
        // The chat opens with the contact's first email as the chat ID.
        assertEquals("eve@example.com", host.top(ChatActivity.class).getIntent().getStringExtra("com.dalnono.prontoapp.chatID"));
        // Closing the chat brings back the contact's screen for the next action.
        host.top().finish();
        host.settle();
        host.click(R.id.contactSendFileButton);
        host.click(R.id.fc_phone);
        host.clickItem(R.id.files_list, 0, false);
        // The file arrives as a link in a chat with Eve, showing the sender eli and the file name.
        host.waitFor("the link in the chat with Eve", () -> host.describe().matches("ChatActivity: .*eli \\| photo.jpg[\\s\\S]*"));
        host.top().finish();
        host.settle();
        // callback: my number asked once (none: the server refuses), the request recorded on the server
        tap("+1 (555) 01-99");
        host.dialogItem("Callback call");
        assertEquals("Your phone number", host.dialogTitle());
        // Confirming with nothing entered still sends the request; the refusal comes later, so the
        // test waits for it.
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the server's refusal without my number", () -> "Error: Call operation failed".equals(host.dialogText()));
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        tap("+1 (555) 01-99");
        host.dialogItem("Callback call");
        // This number is kept, so the third callback does not ask for it again.
        host.dialogInput("+1 555 0777");
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Calling back…", ShadowToast.getTextOfLatestToast());
        // Each request is one line: my number, then the contact's number without its formatting.
        host.waitFor("the request on the server", () -> stored("eli", "callbacks.txt").equals("+1 555 0777 +15550199\n"));
        tap("+1 (555) 01-99");
        host.dialogItem("Callback call");
        host.waitFor("the second request, without asking", () -> stored("eli", "callbacks.txt").endsWith("\n+1 555 0777 +15550199\n"));
        // No number dialog opened for the third callback.
        assertNull(host.dialogText());
    }
}
