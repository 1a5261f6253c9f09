/*
 * Restricts text fields to program-name characters through NumberKeyListener, which drops any
 * typed or pasted character not in the accepted set. The input type asks the keyboard for
 * capitals, but lower-case letters are still refused by the filter. Parcelling writes nothing, and
 * CREATOR always builds a new listener.
 */
package com.welritor.IntellusControl.utilities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for program names: lets through only the characters a program name may hold
 * (A-Z, 0-9, '-', '%' and space) and asks for an upper-case keyboard. It is Parcelable so it can
 * travel in a picker's arguments.
 */
public class ProgramNameKeyListener extends NumberKeyListener implements Parcelable {

    /**
     * Upper-case letters only: "a" is refused even though "A" passes, so input depends on the
     * keyboard honouring the capitals flag.
     */
    private static final char[] ACCEPTED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-% ".toCharArray();

    public ProgramNameKeyListener() {
        super();
    }

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED_CHARS;
    }

    @Override
    public int getInputType() {
        // A text keyboard with capitals forced on; the flag is a keyboard request, while
        // getAcceptedChars does the filtering.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
    }

    // The listener has no state, so nothing is written and a fresh one is made on restore.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ProgramNameKeyListener> CREATOR = new Parcelable.Creator<ProgramNameKeyListener>() {
        @Override
        public ProgramNameKeyListener createFromParcel(Parcel source) {
            // Nothing was written, so nothing is read; every restored listener is a new, identical
            // one.
            return new ProgramNameKeyListener();
        }

        @Override
        public ProgramNameKeyListener[] newArray(int size) {
            return new ProgramNameKeyListener[size];
        }
    };
}
