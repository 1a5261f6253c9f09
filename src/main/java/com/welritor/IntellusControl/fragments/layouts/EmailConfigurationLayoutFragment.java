/*
 * Edits the MailSender account settings: the enable switch, a choice between default and custom
 * configuration, the account address, password, port and SMTP server, plus a test send. Each field
 * row records in enteringType which field it edits and then opens a UserInputDialog.
 * onInputFinished routes the answer by that type and then calls configure, which passes the
 * address, port and server as currently shown on screen to configureMailSender. The password is
 * not stored in a text view; it goes straight to savePassword. Messages from the sender arrive
 * through mHandler and are shown as alerts while the fragment is attached.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.InformUserDialogFragment;
import com.welritor.IntellusControl.dialogs.UserInputDialog;
import com.welritor.IntellusControl.utilities.email.MailSender;

public class EmailConfigurationLayoutFragment extends Fragment implements UserInputDialog.UserInputListener, InformUserDialogFragment.InformationAcknowledgedListener {

    /**
     * Identifies which field the open input dialog edits, so the shared onInputFinished callback
     * knows where to put the answer.
     */
    private enum EntryType {
        email,
        password,
        port,
        smtp;
    }

    private TextView emailAddressText;
    private TextView emailPasswordText;
    private TextView emailPortText;
    private TextView emailServerText;
    /**
     * Overwritten by each row's handler before its dialog opens; an answer is routed to whichever
     * field was chosen last.
     */
    private EntryType enteringType = EntryType.email;

    private MailSender mailSender;

    /**
     * Public and empty by default; when it is set, the test message names the controller.
     */
    public String controllerId = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_email_config_layout, container, false);

        emailAddressText = view.findViewById(R.id.emailAddress);
        emailPasswordText = view.findViewById(R.id.password);
        emailPortText = view.findViewById(R.id.portNumber);
        emailServerText = view.findViewById(R.id.serverAddress);

        Button testButton = view.findViewById(R.id.testButton);

        mailSender = MailSender.getMailSender(getActivity(),mHandler);

        Switch disableSwitch = view.findViewById(R.id.emailDisableSwitch);
        disableSwitch.setChecked(mailSender.getEmailEnabled());
        disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mailSender.setEmailEnabled(b,getActivity());
            }
        });

        final View customView = view.findViewById(R.id.customLayout);
        Switch defaultToggle = view.findViewById(R.id.defaultToggle);
        // A checked switch means the default configuration, so it shows the inverse of
        // getUseCustomConfig.
        defaultToggle.setChecked(!mailSender.getUseCustomConfig());

        // customView was found by R.id.customLayout itself, and View.findViewById returns the view
        // itself when the id matches, so this toggles customView. INVISIBLE keeps the layout's
        // space reserved.
        if (!mailSender.getUseCustomConfig()) customView.findViewById(R.id.customLayout).setVisibility(View.INVISIBLE);
        else customView.findViewById(R.id.customLayout).setVisibility(View.VISIBLE);

        defaultToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked means default, so the custom flag passed is the inverse of the switch.
                mailSender.useCustomEmail(!b, getActivity());
                if (b) { customView.findViewById(R.id.customLayout).setVisibility(View.INVISIBLE);
                } else { customView.findViewById(R.id.customLayout).setVisibility(View.VISIBLE); }
            }
        });

        // The password view is not filled from the sender; it keeps its layout text until a
        // password is entered here.
        emailAddressText.setText(mailSender.getKeyUserEmail());
        emailPortText.setText(mailSender.getPortNumber());
        emailServerText.setText(mailSender.getSmtpServer());

        LinearLayout addressHolder = view.findViewById(R.id.addressHolder);
        LinearLayout passwordHolder = view.findViewById(R.id.emailPasswordHolder);
        LinearLayout portHolder = view.findViewById(R.id.portHolder);
        LinearLayout serverHolder = view.findViewById(R.id.smtpHolder);

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testSend();
            }
        });

        addressHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAddress();
            }
        });

        passwordHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEmailPassword();
            }
        });

        portHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPortNumber();
            }
        });

        serverHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setServerAddress();
            }
        });



        return view;
    }

    private void setAddress() {
        // The type must be set before the dialog opens, because the answer is routed by whatever
        // value enteringType holds when it arrives.
        enteringType = EntryType.email;
        UserInputDialog uid = new UserInputDialog();
        uid.addText("Enter Account E-mail Address","OK");
        uid.setResponseListener(this);
        uid.show(getActivity().getFragmentManager(),"EmailSetup");
    }

    private void setEmailPassword() {
        enteringType = EntryType.password;
        UserInputDialog uid = new UserInputDialog();
        uid.addText("Enter Account Password","OK");
        uid.setResponseListener(this);
        uid.setTextSensative();
        uid.show(getActivity().getFragmentManager(),"EmailSetup");
    }

    private void setPortNumber() {
        enteringType = EntryType.port;
        UserInputDialog uid = new UserInputDialog();
        uid.addText("Enter a Port Number","OK");
        uid.setResponseListener(this);
        uid.show(getActivity().getFragmentManager(),"EmailSetup");
    }

    private void setServerAddress() {
        enteringType = EntryType.smtp;
        UserInputDialog uid = new UserInputDialog();
        uid.addText("Enter an Email SMTP Server","OK");
        uid.setResponseListener(this);
        uid.show(getActivity().getFragmentManager(),"EmailSetup");
    }

    private void testSend() {
        String message;
        // With controllerId "A1", the body reads "...the chamber A1 email account has been
        // configured correctly."
        if (!controllerId.equals("")) message = "This e-mail is to confirm that the chamber " + controllerId + " email account has been configured correctly.";
        else message = "This e-mail is to confirm that the chamber email account has been configured correctly.";
        String subject = "Chamber E-mail Test";

        mailSender.sendMail(subject,message,getActivity(),false);

        // The dialog appears as soon as sendMail returns, without checking any result.
        InformUserDialogFragment idf = new InformUserDialogFragment();
        idf.setInformListener(this);
        idf.addText("A test e-mail has been sent to each of the addresses in the mailing list.","E-mail Test");
        idf.show(getActivity().getFragmentManager(),"Test Sent");
    }

    private void configure() {
        // Takes its values from the text views rather than from the sender, so each edit re-sends
        // all three current values; the password is not part of this call.
        mailSender.configureMailSender(emailAddressText.getText().toString(),
                                       emailPortText.getText().toString(),
                                       emailServerText.getText().toString(),
                                       getActivity());
    }

    @Override
    public void onAcknowledged() {

    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            // The fragment may already be detached when the message arrives
            if (EmailConfigurationLayoutFragment.this.getContext() == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(EmailConfigurationLayoutFragment.this.getContext());

            builder.setMessage(String.valueOf(inputMessage.obj));
            builder.setPositiveButton("OK",null);
            builder.setNegativeButton("Cancel",null);
            builder.create().show();
        }
    };

    @Override
    public void onInputFinished(String response) {
        // All four EntryType values have a case, so the default branch does nothing.
        switch (enteringType) {
            case email:
                emailAddressText.setText(response);
                break;
            case password:
                // The password is stored at once, and only a fixed mask is shown in its place.
                mailSender.savePassword(getActivity(),response);
                emailPasswordText.setText("********");
                break;
            case port:
                emailPortText.setText(response);
                break;
            case smtp:
                emailServerText.setText(response);
                break;
            default:
                break;
        }
        // Runs after every answer, including a password, so the unchanged address, port and server
        // are passed again.
        configure();
    }
}
