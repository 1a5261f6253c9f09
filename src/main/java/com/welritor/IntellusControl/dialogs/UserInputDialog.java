/*
 * Shows a dialog with one text field and passes the entered text to a listener when OK is pressed.
 * addText, setTextSensative and setResponseListener must be called before the view is created,
 * because onCreateView and the OK handler read the values they set. Cancel dismisses without
 * calling the listener. It extends the framework android.app.DialogFragment, not the androidx one.
 */
package com.welritor.IntellusControl.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welritor.IntellusControl.R;

public class UserInputDialog extends DialogFragment {

    private EditText message;
    private Button cancel;
    private Button ok;
    private UserInputListener inputListener;
    private String positiveButtonText = "OK";
    private String messageText = "";
    private String titleText = "";
    /**
     * When true, the field masks its input with PasswordTransformationMethod.
     */
    private boolean isSensative = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_user_input, null);

        ok = view.findViewById(R.id.positiveInputButton);
        cancel = view.findViewById(R.id.negativeInputButton);
        message = view.findViewById(R.id.inputMessage);
        if(isSensative)
            message.setTransformationMethod(PasswordTransformationMethod.getInstance());

        ok.setText(positiveButtonText);
        cancel.setText("Cancel");
        getDialog().setTitle(titleText);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveClick();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeClick();
            }
        });

        return view;
    }

    public void setTextSensative(){
        isSensative = true;
    }

    /**
     * Sets the dialog title and the positive button label; until this is called they are "" and
     * "OK".
     */
    public void addText(String title, String okText){
        titleText = title;
        positiveButtonText = okText;
    }

    private void positiveClick() {
        // The listener must be set before OK is pressed, because it is called without a null
        // check.
        inputListener.onInputFinished(message.getText().toString());
        dismiss();
    }

    private void negativeClick() {
        dismiss();
    }

    public void setResponseListener(UserInputListener listener){
        inputListener = listener;
    }

    public interface UserInputListener {
        void onInputFinished(String text);
    }
}
