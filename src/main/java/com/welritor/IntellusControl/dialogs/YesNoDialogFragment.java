/*
 * Shows a two-button confirmation dialog that reuses the maintenance layout with its buttons
 * relabeled OK and Cancel. The caller sets the message, title and listener before the dialog is
 * shown. Each button reports true or false to the listener and then dismisses the dialog.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welritor.IntellusControl.R;

public class YesNoDialogFragment extends DialogFragment
{
  private Button ok;
  private Button cancel;
  private TextView message;
  private String title = "";
  private String messageText = "";
  private YesNoResponseListener responseListener;

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.dialog_fragment_maintenance, null);

    ok = view.findViewById(R.id.finished);
    cancel = view.findViewById(R.id.later);
    message = view.findViewById(R.id.message);

    // The texts are read only here, so setMessage has no effect on a dialog whose view already
    // exists; without it, empty strings are shown.
    message.setText(messageText);

    ok.setText("OK");
    cancel.setText("Cancel");

    getDialog().setTitle(title);

    ok.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        positiveClick();
      }
    });

    cancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        negativeClick();
      }
    });

    return view;
  }

  /**
   * Note the order: message first, then title.
   */
  public void setMessage(String message, String title)
  {
    this.messageText = message;
    this.title = title;
  }

  private void positiveClick()
  {
    // The listener is notified before dismissal, so it runs while the dialog is still showing.
    responseListener.onFinishedYesNo(true);
    this.dismiss();
  }

  private void negativeClick()
  {
    responseListener.onFinishedYesNo(false);
    this.dismiss();

  }

  public interface YesNoResponseListener
  {
    void onFinishedYesNo(Boolean response);
  }

  public void setResponseListener(YesNoResponseListener responseListener)
  {
    this.responseListener = responseListener;
  }
}
