/*
 * Turns YesNoDialogFragment into a delete confirmation with its own button labels and a message
 * taken from a string id kept in the arguments.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welritor.IntellusControl.R;

/**
 * Delete confirmation for a program (or for all steps of a sequence): the message comes from a
 * string resource, Delete reports true and Cancel reports false to the listener.
 */
public class ProgramCustomDeleteDialogFragment extends YesNoDialogFragment {
    private static final String KEY_MESSAGE = "com.welritor.IntellusControl.dialogs.programCustomDeleteDialogFragment.message";

    /**
     * Not kept in the arguments, so after the dialog is recreated it is null until setListener is
     * called again.
     */
    private DeleteDialogListener listener;

    public ProgramCustomDeleteDialogFragment() {
        super();
        // The answer goes through the base dialog's listener, which is always set, so a dialog
        // recreated without its listener just closes.
        setResponseListener(new YesNoResponseListener() {
            @Override
            public void onFinishedYesNo(Boolean response) {
                if (listener != null) {
                    listener.onDeleteProgram(response);
                }
            }
        });
    }

    /**
     * Must be called before the dialog is shown; the id is kept in the arguments.
     */
    public void setMessage(int stringResId) {
        // Reuses any existing arguments, so other keys survive.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putInt(KEY_MESSAGE, stringResId);
        setArguments(args);
    }

    public void setListener(DeleteDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without a stored id the message is empty.
        int messageId = args != null ? args.getInt(KEY_MESSAGE, 0) : 0;
        // The base dialog's two-string setMessage is called before super.onCreateView builds the
        // view.
        setMessage(messageId != 0 ? getString(messageId) : "", "");
        // The finished and later buttons come from the base layout; their labels are replaced once
        // it is inflated.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((Button) view.findViewById(R.id.finished)).setText(R.string.program_custom_delete_dialog_delete_button_label);
        ((Button) view.findViewById(R.id.later)).setText(R.string.program_custom_delete_dialog_cancel_button_label);
        return view;
    }

    public interface DeleteDialogListener {
        void onDeleteProgram(boolean value);
    }
}
