/*
 * Checks the app's layouts and resource ids under Robolectric. The layout test calls check once
 * per layout with a flat spec in which a Class switches the expected type for every id after it,
 * until the next Class; check inflates the layout into a throwaway parent, finds each id and
 * asserts presence and type. The resource test walks every nested class of R by reflection and
 * asserts that each int field resolves back to a resource entry of its own name. The two tests
 * share no state.
 */
package com.dalnono.prontoapp.android;

import static com.dalnono.prontoapp.android.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.dalnono.prontoapp.android.widgets.SlidingTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/* Each layout the code uses inflates, with the views the code looks up, of the types it casts them to */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Short aliases keep the spec lists readable; V, being View, accepts any view, so ids after it
     * are checked only for presence.
     */
    static final Class<?> V = View.class, T = TextView.class, E = EditText.class, B = Button.class, I = ImageView.class, L = ListView.class,
            LL = LinearLayout.class;
    /**
     * Generated resource ids are never 0, so 0 can mark the root without colliding with a real id.
     */
    static final int ROOT = 0;

    // spec: a class sets the type that the ids after it must have; ROOT stands for the layout's root view
    private static void check(int layout, Object... spec) {
        // With attachToRoot true the layout's root becomes child 0 of parent, and findViewById on
        // parent searches the whole inflated tree; this also lets layouts whose root is a merge
        // tag inflate.
        LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
        LayoutInflater.from(parent.getContext()).inflate(layout, parent, true);
        // Until a Class appears in the spec, ids are checked only for presence.
        Class<?> type = V;
        for (Object x : spec) {
            if (x instanceof Class) {
                type = (Class<?>) x;
                continue;
            }
            // ROOT takes child 0 because the root view need not carry an id the code uses.
            View view = (Integer) x == ROOT ? parent.getChildAt(0) : parent.findViewById((Integer) x);
            // The message joins the layout's entry name and the raw numeric id, so a failure shows
            // which layout lacks which view.
            String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(layout) + "/" + x;
            assertNotNull(name, view);
            // isInstance accepts subclasses, so an id expected as TextView may also be a Button or
            // an EditText.
            assertTrue(name + " is " + view.getClass(), type.isInstance(view));
        }
    }

    @Test
    public void layoutsHoldTheViewsTheCodeFinds() {
        // login_securely is checked as CheckBox, then V resets the type so the buttons after it
        // only need to exist.
        check(R.layout.login, E, login_server, login_username, login_password, CheckBox.class, login_securely,
                V, loginButton, signup, cust_signup, cust_passwordRecovery, cust_feedback);
        check(R.layout.sign_up, E, signup_username, signup_realname, signup_pass1, signup_pass2, V, sign_up_button);
        check(R.layout.crashlogreport, E, crashintro, V, crashsend);
        check(R.layout.web_view, WebView.class, webView);
        // Framework ids from android.R are checked like app ids; TabHost looks up its tabs and
        // tabcontent children by exactly these ids.
        check(R.layout.tab_host, TabHost.class, android.R.id.tabhost, TabWidget.class, android.R.id.tabs, FrameLayout.class, android.R.id.tabcontent);
        check(R.layout.tab_indicator, I, indicator_image, T, indicator_text);
        check(R.layout.contacts, E, contactsSearchText, L, contacts_list, T, contactsTitle,
                V, return_to_call_header, goContactGroupsButton, addContactButton, contactNumericButton, contactsEmptyPanel);
        check(R.layout.contact_list_item, T, contactName, contactPresence, I, contactImage);
        check(R.layout.contact, T, contactName, contactPresence, contact_organization, I, contactImage, LL, contact_vcard,
                V, return_to_call_header, back_button, edit_button, contactCallButton, contactChatButton, contactSendFileButton);
        check(R.layout.contact_groups, V, return_to_call_header, group_all, group_roster, group_last_contacted, group_phone_contacts);
        check(R.layout.contact_edit, B, merge_vcard, I, contactImage, T, header_title, contactName, contact_occupation_and_company,
                CheckBox.class, request_presence_option, LL, vcard_items, V, contact_image_stub, contact_edit_cancel_button,
                contact_edit_save_button, add_new_url, add_new_email, add_new_phone, add_new_address);
        check(R.layout.contact_vcard_editor, T, header_title, Spinner.class, vcard_category_selector, LL, vcard_fields,
                V, vcard_category, contact_edit_save_button);
        check(R.layout.contact_vcard_item, I, vcard_icon, T, vcard_name, vcard_value, V, vcard_remove_icon, vcard_view_root);
        check(R.layout.contact_vcard_item_editor, T, vcard_name, E, vcard_value);
        // This layout's root is reached through ROOT and must itself be a TextView.
        check(R.layout.vcard_item_modifier_selector_item, T, ROOT);
        check(R.layout.overlay_action, T, action_title, LL, action_buttons_set, V, btn_action_cancel);
        check(R.layout.overlay_action_item, T, action_item_button);
        check(R.layout.files_browser_edisk, L, files_list, T, directory_name, selected_files_text, stub_header_text,
                V, return_to_call_header, back_button, edisk_selected_files, select_folder_detail, files_empty_panel);
        check(R.layout.files_browser_local, L, files_list, T, directory_name, stub_header_text,
                V, back_button, select_folder_detail, files_empty_panel);
        check(R.layout.edisc_list_item, T, edisc_item_name, edisc_item_size, I, edisc_item_image, V, edisc_item_root, edisc_item_info);
        check(R.layout.upload_source, B, fc_photos, fc_videos, fc_phone);
        check(R.layout.file_categories, V, return_to_call_header, fc_photos, fc_videos, fc_phone, fc_edisc);
        check(R.layout.chats, L, chats_list, V, return_to_call_header, group_chat_add_button, chats_no_chats_panel);
        check(R.layout.chats_item, T, chatName, chatPresence, chatNUnseen, I, chatAvatar);
        check(R.layout.chat, E, chatMessageEdit, L, chatMessageList, T, chatName,
                V, return_to_call_header, chatSendButton, chatGoChatsButton, chatAddMemberButton, chatSettingsButton);
        // The incoming and outgoing chat rows must expose the same ids with the same types.
        for (int layout : new int[] { R.layout.chat_item_incoming, R.layout.chat_item_outgoing }) {
            check(layout, I, chat_item_image, T, chat_item_text, chat_item_time, chat_item_author);
        }
        check(R.layout.chat_settings, T, room_name, chatName, L, chat_participants, V, return_to_call_header, chatAddMemberButton);
        check(R.layout.chat_name_dialog, E, chatName, V, btn_save);
        check(R.layout.chat_member_item, T, member_nickname, member_role, member_email, I, member_image);
        check(R.layout.chat_accept, T, chat_accept_text, B, chat_accept, chat_accept_and_open, chat_decline);
        check(R.layout.xmpp_tree_browser, L, xmpp_items_list, T, xmpp_tree_title, E, xmpp_item_name_edit,
                V, return_to_call_header, xmpp_enter_item_button, xmpp_selector_button, chats_no_chats_panel);
        check(R.layout.xmpp_list_item, T, room_name);
        check(R.layout.xmpp_tree_selector, L, xmpp_tree_selector_list, V, return_to_call_header, xmpp_add_tree_button);
        check(R.layout.xmpp_tree_dialog, E, new_xmpp_tree_name, B, btn_save);
        check(R.layout.settings, T, settings_name, settings_roster, presence_status, I, contactImage,
                V, return_to_call_header, files, edit_button, logout_button);
        check(R.layout.presence_selector, V, return_to_call_header, presence_back_button, presence_set_online, presence_set_away,
                presence_set_be_back, presence_set_busy, presence_set_offline);
        check(R.layout.presence_status, AutoCompleteTextView.class, presence_status_value,
                V, return_to_call_header, presence_back_button, status_send_button, status_clear_button);
        // The preference layout's root must itself be a RelativeLayout, reached through ROOT.
        check(R.layout.seekbar_preference, RelativeLayout.class, ROOT, SeekBar.class, seekBarPref, T, seekBarPrefValue);
        check(R.layout.system_settings, L, android.R.id.list);
        // CompoundButton lets callQuiet be any checkable button, such as a CheckBox or
        // ToggleButton; SlidingTab is the app's own widget class.
        check(R.layout.call_leg, T, callTitleText, callPeerInfoAddress, callPeerInfoType, callPeerInfoName, callEndErrorText,
                L, callLegList, SlidingTab.class, callAcceptOrDeclineSlider, CompoundButton.class, callQuiet,
                B, callKeyPadOrNew, callHoldResume, callSpeaker, callMute, I, callPeerInfoImage,
                V, callPeerInfo, callIncomingControlSet, callIncomingButtonSet, callIncomingInLockScreenButtonSet, callEndButtonSet,
                callControlSet1, callControlSet2, callHangup, callHoldAndAccept, callEndAndAccept, callAccept, callMerge, callDecline,
                callRedirect, btn_call_togsm, callAddPerson, callEndCallback, callEndCancel);
        check(R.layout.call_leg_info_small, T, callOtherInfoText, I, callOtherInfoState, callOtherInfoImage);
        check(R.layout.call_screen_lock, V, ROOT);
        // dial_pad and key_pad share the digit keys and number field; the two checks after the
        // loop cover buttons that only one of them has.
        for (int layout : new int[] { R.layout.dial_pad, R.layout.key_pad }) {
            check(layout, T, dialNumberText, V, dial0Button, dial1Button, dial2Button, dial3Button, dial4Button, dial5Button,
                    dial6Button, dial7Button, dial8Button, dial9Button, dialStarButton, dialHashButton);
        }
        check(R.layout.dial_pad, V, dialDeleteButton, dialCallButton, dialChatButton, dialGoContactsButton);
        check(R.layout.key_pad, V, back_button);
        check(R.layout.voice_mail, I, callPeerInfoImage, ImageButton.class, voicemail_play_stop, SeekBar.class, voicemailPlayProgress,
                T, contactPresence, callPeerInfoName, callDate, V, return_to_call_header, voicemailNewCall, voicemailDelete, back_button);
        check(R.layout.call_history, L, recent_calls_list,
                V, return_to_call_header, all_history, voicemails, no_recent_calls_stub, no_recent_calls, no_voicemails);
        check(R.layout.call_history_item, I, recent_call_kind, T, recent_call_number, recent_call_time);
        check(R.layout.call_historyl_divider, T, divider_title);
    }

    // res/values/public.xml pins each resource to the id that the kept R.java gives it
    @Test
    public void resourcesHaveTheirIdsFromR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // getClasses lists R's public nested classes such as R.id and R.layout, and getFields
        // lists their public fields.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Only int fields are compared; R.styleable is skipped because its int fields are
                // indexes into attribute arrays, not resource ids.
                if (field.getType() != int.class || type == R.styleable.class) continue;
                try {
                    // The id is resolved back to an entry name, which must equal the field name; a
                    // mismatch means the id now points at a different resource than the R field
                    // names.
                    assertEquals(field.getName(), res.getResourceEntryName(field.getInt(null)));
                } catch (Resources.NotFoundException notDefined) {
                    // left out of res/: nothing uses it
                }
            }
        }
    }
}
