/*
 * Base keypad screen: twelve keys, each tied in a shared static table to a button id, a sound and
 * a character, append to mNumberBuf, play their sound and redisplay the buffer. Subclasses call
 * onCreate(Bundle, int) with a layout holding the key buttons and the number text, and may
 * override onKeyPadClick to react to each key. In dialer mode the buffer is also edited by delete
 * and long presses, and formatAndSetNumber groups a pure phone number around a detected country or
 * area code. The screen forces portrait while resumed and restores the earlier orientation on
 * pause.
 */
package com.dalnono.prontoapp.android.view.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.view.BaseActivity;
import com.dalnono.prontoapp.android.view.customcontrols.CommonMenu;

import java.util.HashMap;

/**
 * The base activity containing a keypad.
 * 
 */
public class KeyPadActivity extends BaseActivity implements View.OnLongClickListener {

    /** The m number buf. */
    protected StringBuffer mNumberBuf;

    /** The isDialer flag. */
    private boolean isDialer = false;

    /**
     * The Class keypadKey.
     */
    protected static class keypadKey {

        /** The sound res id. */
        int soundResId;

        /** The button res id. */
        int buttonResId;

        /** The sound. */
        MediaPlayer sound;

        /** The screen code. */
        char screenCode;

        /**
         * Instantiates a new keypad key.
         * 
         * @param xSound
         *            the x sound
         * @param xButton
         *            the x button
         * @param xCode
         *            the x code
         */
        keypadKey(int xSound, int xButton, char xCode) {
            // The sound player stays null here; onCreate creates it on first use.
            soundResId = xSound;
            buttonResId = xButton;
            screenCode = xCode;
        }
    };

    /** The select keypad keys. */
    static private keypadKey[] Keys = { new keypadKey(R.raw.k1, R.id.dial1Button, '1'),
            new keypadKey(R.raw.k2, R.id.dial2Button, '2'), new keypadKey(R.raw.k3, R.id.dial3Button, '3'),
            new keypadKey(R.raw.k4, R.id.dial4Button, '4'), new keypadKey(R.raw.k5, R.id.dial5Button, '5'),
            new keypadKey(R.raw.k6, R.id.dial6Button, '6'), new keypadKey(R.raw.k7, R.id.dial7Button, '7'),
            new keypadKey(R.raw.k8, R.id.dial8Button, '8'), new keypadKey(R.raw.k9, R.id.dial9Button, '9'),
            new keypadKey(R.raw.k0, R.id.dial0Button, '0'), new keypadKey(R.raw.kstar, R.id.dialStarButton, '*'),
            new keypadKey(R.raw.khash, R.id.dialHashButton, '#') };

    /**
     * @param xIsDialer
     *            the dialer flag
     */
    protected KeyPadActivity(boolean xIsDialer) {
        // Fixed per subclass: true enables long presses, deleting on the delete key and number
        // grouping.
        isDialer = xIsDialer;
    }

    /** The saved orientation. */
    int savedOrientation = 0;

    /**
     * Must run before a subclass touches mNumberBuf or mNumberText, since both are set here.
     */
    public void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        for (keypadKey xKey : Keys) {
            // The players live in the static table, so the first keypad screen creates them and
            // every later one reuses them; the null check keeps them from being created again.
            if (xKey.sound == null) {
                xKey.sound = MediaPlayer.create(this, xKey.soundResId);
                xKey.sound.setVolume((float)0.1, (float)0.1);
            }
            // Every key button routes to onClick, which matches the click back to this entry by
            // id.
            findViewById(xKey.buttonResId).setOnClickListener(this);
        }
        if (isDialer) {
        	findViewById(R.id.dialDeleteButton).setOnLongClickListener(this);
        	findViewById(R.id.dial0Button).setOnLongClickListener(this);
        }
        (mNumberText = (TextView) findViewById(R.id.dialNumberText)).setOnClickListener(this);

        // The buffer starts empty; the display is not updated until the first formatAndSetNumber
        // call.
        mNumberBuf = new StringBuffer();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu( menu );
        CommonMenu.onCreateOptionsMenu(menu, this);
        // Returning true lets the menu built by CommonMenu be shown.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return CommonMenu.onOptionsItemSelected(item, this);
    }

    @Override
    protected void onProntoServiceConnected() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current request is saved before forcing portrait, so onPause can put it back.
        savedOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setRequestedOrientation(savedOrientation);
    }

    @Override
    protected void onProntoBroadcast(Context ctx, Intent intent) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    public boolean onLongClick(View v) {
    	// Long presses are consumed only in dialer mode and only on delete and zero; returning
    	// true there means Android does not also deliver the click, so a long-pressed zero yields
    	// '+' rather than '0'.
    	boolean result = false;
    	if (isDialer) {
	        final int id = v.getId();
	        switch (id) {
	        case R.id.dialDeleteButton:
	            // A long press on delete clears the whole entry.
	            setNumBufferAndFormat("");
	            result = true;
	            break;
	
	        case R.id.dial0Button:
	            mNumberBuf.append("+");
	            formatAndSetNumber();
	            result = true;
	            break;
	        }
    	}
        return ( result );
    }

    /**
     * On key pad click.
     * 
     * @param code
     *            the code
     */
    protected void onKeyPadClick(char code) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        int theViewId = view.getId();
        // At most one key matches; the hook runs before the character is appended, so an override
        // sees the buffer as it was before this key.
        for (keypadKey xKey : Keys) {
            if (xKey.buttonResId != theViewId) {
                continue;
            }

            onKeyPadClick(xKey.screenCode);
            mNumberBuf.append(xKey.screenCode);
            formatAndSetNumber();
            
            xKey.sound.start();
            break;
        }

        // A key id never equals the back or delete id, so at most one of the two blocks acts per
        // click.
        switch (view.getId()) {
        case R.id.back_button:
            finish();
            break;

        case R.id.dialDeleteButton:
        	if (isDialer) {
	            if (mNumberBuf.length() > 0) {
	                mNumberBuf.deleteCharAt(mNumberBuf.length() - 1);
	            }
        	}
            // Delete plays the first key's sound as feedback, even when nothing is removed or the
            // screen is not a dialer.
            Keys[0].sound.start();
            formatAndSetNumber();
            break;
        }
    }

    /** The country codes. */
    static private HashMap<String, String> countryCodes = null;

    /** The country codes text. */
    static private final String[] xCountryCodes = { "1", "North America", "7", "Russian Federation", "20", "Egypt",
            "27", "South Africa", "30", "Greece", "31", "Netherlands", "32", "Belgium", "33", "France", "34", "Spain",
            "36", "Hungary", "39", "Italy", "40", "Romania", "41", "Switzerland", "43", "Austria", "44",
            "United Kingdom", "45", "Denmark", "46", "Sweden", "47", "Norway", "48", "Poland", "49", "Germany", 
            "51", "Peru", "52", "Mexico", "53", "Cuba", "54", "Argentina", "55", "Brazil", "56", "Chile", "57",
            "Columbia", "58", "Venezuela", "60", "Malaysia", "61", "Australia", "62", "Indonesia", "63",
            "Philippines", "64", "New Zealand", "65", "Singapore", "66", "Thailand", "81", "Japan", "82",
            "South Korea", "84", "Vietnam", "86", "China", "90", "Turkey", "91", "India", "92", "Pakistan", "93",
            "Afganistan", "94", "Sri Lanka", "95", "Myanmar", "98", "Iran" };

    /**
     * Find country code.
     * 
     * @param s
     *            the s
     * @param from
     *            the from
     * @return the int
     */
    static private int findCountryCode(StringBuffer s, int from) {
        int x;
        int lCode;
        // The lookup map is built once, on first use, from xCountryCodes read as pairs of code
        // then name.
        if (countryCodes == null) {
            countryCodes = new HashMap<String, String>();
            for (x = 0; x < xCountryCodes.length; x += 2) {
                countryCodes.put(xCountryCodes[x], xCountryCodes[x + 1]);
            }
        }

        // Tries the longest prefix first, at most three digits from position from, and returns the
        // length of the first listed code, or 0. For "+4915112345678" with from 1, "491" misses
        // and "49" hits, giving 2; for "+12125550100", "121" and "12" miss and "1" gives 1.
        for (lCode = Math.min(s.length() - from, 3); lCode >= 1; --lCode) {
            if (countryCodes.get(s.substring(from, from + lCode)) != null) {
                return lCode;
            }
        }

        return 0;
    }

    /**
     * Checks if is a telephone number.
     * 
     * @param buf
     *            the buffer to check
     */
    static boolean containsTelnum(StringBuffer buf) {
        int x;
        char sym;

        // Scans from the end; each character must be a digit, except a '+' in the first position.
        // "+123" passes, "12+3" fails, and an empty buffer passes.
        for (x = buf.length(); --x >= 0;) {
            sym = buf.charAt(x);
            if ((sym < '0' || sym > '9') && !(sym == '+' && x == 0)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Format area code a number.
     * 
     * @param s
     *            the number
     * @param lIntlCode
     *            the international (country) code length
     * @param lArea
     *            the area code size (0 for no area code)
     * @param firstGroup
     *            the first group size
     * @param otherGroups
     *            the other groups size (0 for non-grouped remaining text)
     * @return the string buffer
     */
    static private StringBuffer formatAreaCodeNumber(StringBuffer s, int lIntlCode, int lArea, int firstGroup,
            int otherGroups) {

        int x;
        int length = s.length();

        // Too short to hold anything after the prefix and area code, so the input object is
        // returned unchanged.
        if (length <= lIntlCode + lArea) {
            return s;
        }

        StringBuffer out = new StringBuffer();

        // Copied as typed; the caller passes the combined length of any international prefix such
        // as '+' or "00" and the country code.
        out.append(s.substring(0, lIntlCode));

        // An area code is wrapped in parentheses; without one, a space separates the country code
        // from the rest.
        if (lArea != 0) {
            out.append('(').append(s.substring(lIntlCode, lIntlCode + lArea)).append(')');
        } else if (lIntlCode != 0) {
            out.append(' ');
        }

        x = lIntlCode + lArea;

        // A group is split off only when more digits follow it, so the output never ends with a
        // space.
        if (firstGroup != 0) {
            if (x + firstGroup < length) {
                out.append(s.substring(x, x + firstGroup)).append(' ');
                x += firstGroup;
            }
        }

        while (otherGroups != 0 && x + otherGroups < length) {
            out.append(s.substring(x, x + otherGroups)).append(' ');
            x += otherGroups;
        }

        // With prefix length 0, area 3, first group 3 and other groups 0, "2125550100" becomes
        // "(212)555 0100"; with prefix length 3, area 0, first group 3 and groups of 2,
        // "+4915112345678" becomes "+49 151 12 34 56 78".
        out.append(s.substring(x, length));
        return out;
    }

    /**
     * Checks if is a single digit dialing code.
     * 
     * @param x
     *            the x
     * @return true, if is single digit code
     */
    static private boolean isSingleDigitCode(char x) {
        // Used for an 11-digit entry without an international prefix: a leading 1, 7 or 8 is taken
        // as a one-digit code.
        return x == '1' || x == '7' || x == '8';
    }

    /** The longest permitted entry. */
    final static int MAXENTRYLENGTH = 135;

    /** The m number text. */
    protected TextView mNumberText;

    /**
     * Format the number stored in the buffer.
     */
    protected void formatAndSetNumber() {
        StringBuffer formatNumber;

        // Once the buffer reaches MAXENTRYLENGTH, its first 20 characters are dropped, so a
        // 135-character entry shrinks to 115 and typing can continue.
        if (mNumberBuf.length() >= MAXENTRYLENGTH) {
            // Drop the first 20 characters of an overlong entry
            mNumberBuf = new StringBuffer().append(mNumberBuf.substring(20));
        }

        // The raw buffer is shown unless a dialer holds a pure number and one of the layouts below
        // applies.
        formatNumber = mNumberBuf;

        if (isDialer && containsTelnum(mNumberBuf)) {
            int lIntlCode;
            int lIntlPrefix;

            lIntlPrefix = lIntlCode = 0;

            // Codes are only searched for entries of five or more characters, which also keeps the
            // charAt(1) and charAt(2) checks in range.
            if (mNumberBuf.length() >= 5) {
                if (mNumberBuf.charAt(0) == '+') {
                    // lIntlPrefix records how many prefix characters come before the country code:
                    // 1 for '+', 2 for "00", 3 for "011" or "810".
                    lIntlCode = findCountryCode(mNumberBuf, lIntlPrefix = 1);
                } else
                    // Check Country code preceded by 00
                    if (mNumberBuf.charAt(0) == '0' && mNumberBuf.charAt(1) == '0') {
                        lIntlCode = findCountryCode(mNumberBuf, lIntlPrefix = 2);
                    } else
                    // Check Country code preceded by 011
                    if (mNumberBuf.charAt(0) == '0' && mNumberBuf.charAt(1) == '1' && mNumberBuf.charAt(2) == '1') {
                        lIntlCode = findCountryCode(mNumberBuf, lIntlPrefix = 3);
                    } else
                    // Check Country code preceded by 810
                    if (mNumberBuf.charAt(0) == '8' && mNumberBuf.charAt(1) == '1' && mNumberBuf.charAt(2) == '0') {
                        lIntlCode = findCountryCode(mNumberBuf, lIntlPrefix = 3);
                    } else if (mNumberBuf.length() == 11 && isSingleDigitCode(mNumberBuf.charAt(0))) {
                        // For example "12125550100" gets code length 1 with no prefix and shows as
                        // "1(212)555 0100".
                        lIntlCode = 1;
                    }
            }

            // A one-digit country code, or a bare ten-digit number not starting with '1', gets the
            // area-code layout of three, three, then the rest; "+74951234567" finds code "7" and
            // shows as "+7(495)123 4567".
            if (lIntlCode == 1 || (lIntlPrefix == 0 && mNumberBuf.length() == 10 && mNumberBuf.charAt(lIntlPrefix) != '1')) {
                formatNumber = formatAreaCodeNumber(mNumberBuf, lIntlPrefix + lIntlCode, 3, 3, 0);
            } else if (lIntlCode != 0) {
                // Longer country codes get a group of three, then pairs; when no code was found,
                // the raw buffer stays.
                formatNumber = formatAreaCodeNumber(mNumberBuf, lIntlPrefix + lIntlCode, 0, 3, 2);
            }
        }

        mNumberText.setText(formatNumber);

        int n;
        if (isDialer) {
            // Text shrinks as the formatted number grows: a dialer uses 30sp up to 16 characters,
            // else 22; other keypads use 70 up to 7, 40 below 40, else 20.
            n = (formatNumber.length() <= 16) ? 30 : 22;
        } else {
            n = formatNumber.length() <= 7 ? 70 : formatNumber.length() < 40 ? 40 : 20;
        }
        mNumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, n);
    }

    /**
     * Sets the number buffer string and update the display.
     * 
     * @param newString
     *            the new buffer string
     */
    protected void setNumBufferAndFormat(String newString) {
        // Replaces the whole entry and redraws it; passing "" clears the display.
        mNumberBuf.setLength(0);
        mNumberBuf.append(newString);
        formatAndSetNumber();
    }

}
