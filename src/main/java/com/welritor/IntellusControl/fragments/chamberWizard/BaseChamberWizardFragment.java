/*
 * Base for the chamber wizard pages. Subclass factories fill the protected connectionInformation,
 * onCreateView reads it into the page's views, and onLeave writes edits back into it. A page
 * advances the wizard through requestNext, which calls the listener its host sets. No other state
 * is kept.
 */
package com.welritor.IntellusControl.fragments.chamberWizard;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;

/**
 * One page of the chamber wizard shown by ChamberManagementLayoutFragment. Every page works on the
 * connection information it was built with; the pages of one run of the wizard share the same
 * object. On its own this is the blank page, with no information.
 */
public class BaseChamberWizardFragment extends Fragment {

    /**
     * Implemented by the wizard's host, which moves on to the next step.
     */
    public interface OnRequestNextListener {
        void requestNext();
    }

    /**
     * Set directly by the subclass factory methods and not kept in the arguments, so a page
     * re-created by the system starts with null; every subclass checks for that.
     */
    protected ChamberConnectionInformation connectionInformation;
    /**
     * Null until the host sets it; requestNext then does nothing.
     */
    private OnRequestNextListener requestNextListener;

    public void setRequestNextListener(OnRequestNextListener listener) {
        this.requestNextListener = listener;
    }

    public ChamberConnectionInformation getConnectionInformation() {
        return connectionInformation;
    }

    /**
     * Called before the page is left: a page with edits writes them into the connection
     * information here. It can be called more than once for the same page.
     */
    public void onLeave() {
    }

    /**
     * Lets a page finish its step, as the Next button does.
     */
    protected void requestNext() {
        if (requestNextListener != null) {
            requestNextListener.requestNext();
        }
    }

    /**
     * The page's text field, showing the stored value; Done on the keyboard finishes the step, as
     * the Next button does.
     */
    protected EditText setupTextField(View page, int id, String value) {
        EditText field = (EditText) page.findViewById(id);
        if (value != null) {
            field.setText(value);
        }
        // Other editor actions return false, so the keyboard handles them as usual.
        field.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requestNext();
                return true;
            }
            return false;
        });
        return field;
    }

    /**
     * Text entered for a name or an address, without surrounding blanks. A blank entry gives the
     * empty text, which storage refuses.
     */
    protected static String enteredText(CharSequence text) {
        // A null text also gives the empty string; for example, "  Lab 2 " becomes "Lab 2".
        return (text == null) ? "" : text.toString().trim();
    }
}
