/*
 * Dial pad screen built on the keypad base in dialer mode, which keeps the typed number in
 * mNumberBuf. The call and chat buttons act on that number, or, when it is empty, first ask for a
 * typed address and record which button asked in addressEnterId, so textAddressEntered can finish
 * the action. A contact picked on the contacts screen goes straight to makeCall. When the intent
 * carries a mode extra, the screen acts as a picker: the call path returns the address as the
 * activity result instead of calling, and the chat button does nothing.
 */
package com.dalnono.prontoapp.android.view.telephony;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.contacts.ContactsActivity;
import com.dalnono.prontoapp.android.view.im.ChatActivity;

/**
 * Dial pad activity for placing calls and starting chats.
 * 
 */
public class DialActivity extends KeyPadActivity {

    /** Extra flag asking the contacts screen to return a selected contact. */
    public static final String REQUEST_GET_CONTACT = "com.dalnono.prontoapp.REQUEST_CONTACT";

    /** The select mode. */
    private String selectMode;

    /**
     * Id of the view that started the last text-address prompt; textAddressEntered uses it to
     * choose between calling, chatting or only storing the entry.
     */
    private int addressEnterId;
    
    // Request codes of spawned activities
    private static final int REQUEST_CONTACT = 1;
    
    /**
     * Passing true puts the keypad base in dialer mode, which enables long presses, deleting and
     * number grouping.
     */
    public DialActivity() {
        super( true );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dial_pad);
        setOnClickListeners(new int[] { R.id.dialCallButton, R.id.dialChatButton, R.id.dialDeleteButton,
                R.id.dialGoContactsButton });
        findViewById(R.id.dialDeleteButton).setOnLongClickListener(this);

        // A number passed in the intent is preloaded and formatted; the buffer exists here because
        // super.onCreate creates it.
        String phoneNumber = getIntent().getStringExtra(Core.EXTRA_PHONE_NUMBER);
        if (phoneNumber != null) {
            setNumBufferAndFormat(phoneNumber);
        }

        selectMode = getIntent().getStringExtra(Core.Extra.mode);
    }

    @Override
    public void onProntoBroadcast(Context ctx, Intent intent) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the number display opens the prompt prefilled with the current buffer; since
            // addressEnterId is this view, textAddressEntered only stores the entry and starts
            // nothing.
            case R.id.dialNumberText:
                addressEnterId = R.id.dialNumberText;
                enterTextAddress(mNumberBuf.toString());
                break;
            case R.id.dialGoContactsButton:
                startActivityForResult(new Intent(this, ContactsActivity.class)
                    .putExtra(Core.Extra.mode, "telnum")
                    .putExtra(REQUEST_GET_CONTACT, true),
                    REQUEST_CONTACT);
                break;
            case R.id.dialChatButton:
                if (selectMode == null) {
                    if (mNumberBuf.length() == 0) {
                        addressEnterId = R.id.dialChatButton;
                        enterTextAddress(null);
                    } else {
                        makeChat();
                    }
                }
                break;
            case R.id.dialCallButton:
                if (mNumberBuf.length() == 0) {
                    addressEnterId = R.id.dialCallButton;
                    enterTextAddress(null);
                } else {
                    makeCall();
                }
                break;
            // Keypad digits and the delete button have no case here, so they fall through to the
            // base class handling.
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void textAddressEntered(String addr) {
        setNumBufferAndFormat(addr);
        if (addressEnterId == R.id.dialCallButton) {
            makeCall();
        } else
        if (addressEnterId == R.id.dialChatButton) {
            makeChat();
        }
    }
    
    private void makeCall(String phoneOrEmail) {
        if ( !TextUtils.isEmpty(phoneOrEmail) ) {
            if (selectMode != null) {
                setResult(RESULT_OK, new Intent(this, DialActivity.class)
                        .putExtra(Core.Extra.email, phoneOrEmail));
                finish();
            } else {
                CallLegActivity.startNewCall(this, phoneOrEmail, false);
                // The buffer is cleared once a call starts, so the pad is empty on return.
                setNumBufferAndFormat("");
            }
        }
    }

    private void makeCall() {
        makeCall(mNumberBuf.toString());
    }

    private void makeChat() {
        // An empty buffer is ignored; otherwise the chat starts and this screen closes.
        if (mNumberBuf.length() > 0) {
            ChatActivity.startChat(this, mNumberBuf.toString(), null);
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful contact pick that carries data is used; a cancelled pick leaves the
        // buffer as it was.
        if ((resultCode == RESULT_OK) 
            && (requestCode == REQUEST_CONTACT) 
            && (data != null)) {
            String selectedPeer = data.getStringExtra(Core.Extra.email);
            makeCall(selectedPeer);
        }
    }
}
