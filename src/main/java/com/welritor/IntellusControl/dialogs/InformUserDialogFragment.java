/*
 * Shows a message and title with one OK button and reports acknowledgement to an optional
 * listener. addText must be called before the view is created, because onCreateView copies the
 * stored strings into the message view and the dialog title.
 */
package com.welritor.IntellusControl.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welritor.IntellusControl.R;

public class InformUserDialogFragment extends DialogFragment {

    public interface  InformationAcknowledgedListener
    {
        void onAcknowledged();
    }

    private Button ok;
    private TextView message;

    /**
     * Both default to empty, so a dialog shown without addText has no message and no title.
     */
    private String messageText = "";
    private String titleText = "";

    private InformationAcknowledgedListener informationAcknowledgedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_fragment_input_warning, null);

        ok = view.findViewById(R.id.button_ok);
        message = view.findViewById(R.id.message);

        message.setText(messageText);
        ok.setText("OK");
        getDialog().setTitle(titleText);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs.
                dismiss();

                if (informationAcknowledgedListener != null) {
                    informationAcknowledgedListener.onAcknowledged();
                }
            }
        });

        return view;
    }

    public void addText(String messageText, String titleText){
        this.messageText = messageText;
        this.titleText = titleText;
    }

    public void setInformListener(InformationAcknowledgedListener listener){
        informationAcknowledgedListener=listener;
    }
    /**
     * Cancelling (for example with the back button) also counts as acknowledgement, so the
     * listener runs whether or not OK was pressed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(informationAcknowledgedListener!=null)
        {
            informationAcknowledgedListener.onAcknowledged();
        }

    }
}
