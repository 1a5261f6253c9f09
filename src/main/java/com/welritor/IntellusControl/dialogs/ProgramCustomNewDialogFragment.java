/*
 * Shows a text field for a program name with Create and Cancel buttons. Create reads the text,
 * closes the dialog and then passes the text to the listener set through setListener. The listener
 * is only a field, so a recreated dialog has none until it is set again.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.welritor.IntellusControl.R;

/**
 * Asks for a program name (for a new program or for a copy). Create hands the typed name to the
 * listener, which checks it; Cancel closes the dialog without a callback.
 */
public class ProgramCustomNewDialogFragment extends DialogFragment {
    private EditText name;
    /**
     * Not kept across recreation; while it is null, Create only closes the dialog.
     */
    private NewDialogListener listener;

    public ProgramCustomNewDialogFragment() {
        super();
    }

    /**
     * Must be set before Create is pressed, or the name is dropped.
     */
    public void setListener(NewDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the dialog takes the view from the return value.
        View view = inflater.inflate(R.layout.dialog_fragment_program_custom_new, null);
        name = view.findViewById(R.id.new_program_name);
        Button create = view.findViewById(R.id.button_ok);
        Button cancel = view.findViewById(R.id.button_cancel);
        create.setText(R.string.program_custom_new_dialog_create_button_label);
        cancel.setText(R.string.program_custom_new_dialog_cancel_button_label);
        getDialog().setTitle(R.string.program_custom_new_dialog_header);

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before dismiss. It is neither trimmed nor checked here, so an empty name
                // reaches the listener as is.
                String text = name.getText().toString();
                dismiss();
                if (listener != null) {
                    listener.onNewProgram(text);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without any callback, so the listener hears nothing of a cancel.
                dismiss();
            }
        });
        return view;
    }

    public interface NewDialogListener {
        void onNewProgram(String name);
    }
}
