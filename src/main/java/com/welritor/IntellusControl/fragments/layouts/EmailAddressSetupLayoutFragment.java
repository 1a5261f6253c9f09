/*
 * Edits the mailing list and the send schedule kept by the MailSender that
 * MailSender.getMailSender returns. onCreateView passes that sender a main-looper Handler and
 * binds the start-time label, alarms-only switch, address list, time picker button and frequency
 * spinner to the sender's stored values. Adding an address opens a UserInputDialog, whose answer
 * returns through onInputFinished. Removing one opens a YesNoDialogFragment, and the tapped
 * position is held in toDelete until onFinishedYesNo receives the answer. A new start time or
 * frequency is saved first, and then setNextSendTime recomputes the schedule.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.opt.datetimepicker.time.RadialPickerLayout;
import com.android.opt.datetimepicker.time.TimePickerDialog;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.EmailRecyclerViewAdapter;
import com.welritor.IntellusControl.dialogs.UserInputDialog;
import com.welritor.IntellusControl.dialogs.YesNoDialogFragment;
import com.welritor.IntellusControl.utilities.email.MailSender;

import java.util.Calendar;

public class EmailAddressSetupLayoutFragment extends Fragment
        implements EmailRecyclerViewAdapter.ItemClickListener
                    , YesNoDialogFragment.YesNoResponseListener
                    , UserInputDialog.UserInputListener
{
    private MailSender mailSender;
    private TextView startTimeText;
    private LinearLayout scheduleBox;
    private Spinner frequency;
    /**
     * List position picked in onEmailAddressClick and read when the confirmation dialog answers;
     * it is not reset afterwards, so it keeps the last tapped position.
     */
    private int toDelete;
    /**
     * True only between enterEmail opening its dialog and onInputFinished handling the answer.
     */
    boolean enteringEmail = false;

    RecyclerView recyclerView;
    EmailRecyclerViewAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_email_address_layout, container, false);

        // mHandler is set by a field initializer, so it already exists here even though it is
        // declared further down the class; messages the sender posts to it appear as alerts on
        // this screen.
        mailSender = MailSender.getMailSender(getActivity(),mHandler);

        startTimeText = view.findViewById(R.id.emailStartTimeText);
        // The label format depends on use24Hour, so a caller must set that flag before the view is
        // created for the label to use it.
        setStartTimeText(mailSender.getStartTimeHours(),mailSender.getStartTimeMin());

        scheduleBox = view.findViewById(R.id.scheduleBox);
        Switch toggleScheduledMail = view.findViewById(R.id.toggleSchedule);
        toggleScheduledMail.setChecked(mailSender.getAlarmsOnlyEnabled());
        // Besides hiding or showing the schedule box, this writes the current value straight back
        // to the sender.
        setAlarmsOnly(mailSender.getAlarmsOnlyEnabled());

        // The listener is attached after setChecked, so the initial state set above does not
        // trigger it.
        toggleScheduledMail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setAlarmsOnly(b);
            }
        });

        Button addAddressButton = view.findViewById(R.id.listDialogAddButton);
        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEmail();
            }
        });

        recyclerView = view.findViewById(R.id.mailList);

        // Later adds and removals reach the list on screen only through notifyDataSetChanged on
        // this adapter.
        adapter = new EmailRecyclerViewAdapter(getActivity(),mailSender.getMailList());
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ImageButton timePickerBox = view.findViewById(R.id.launch_time);
        timePickerBox.setOnClickListener(new LaunchTimePicker());

        setupFrequencySpinner(view);

        return view;
    }

    /**
     * Opens the time picker on click and also receives the chosen time, so one instance is both
     * the button's listener and the dialog's callback.
     */
    private class LaunchTimePicker implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, View.OnLongClickListener {

        @Override
        public void onClick(View v) {
            launchTimePicker();
        }

        private void launchTimePicker() {
            // The picker starts at the current clock time, not at the stored start time.
            TimePickerDialog datePickerDialog = TimePickerDialog.newInstance(
                    this,
                    Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                    Calendar.getInstance().get(Calendar.MINUTE),
                    use24Hour);

            datePickerDialog.show(getActivity().getFragmentManager(), "Email timePicker");
        }

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // The start time is saved before setNextSendTime runs, so the next send time is
            // computed from the new value.
            mailSender.setStartTime(hourOfDay,minute,getActivity());
            setStartTimeText(hourOfDay,minute);
            mailSender.setNextSendTime(getActivity());
        }

        @Override
        public boolean onLongClick(View view) {
            launchTimePicker();
            return false;
        }
    }

    private void setupFrequencySpinner(View view) {
        frequency = view.findViewById(R.id.spinnerFrequency);
        // Boxed Integer values let ArrayAdapter.getPosition match the stored frequency by equals.
        Integer[] freqVals = new Integer[]{1,6,12,24};

        ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter(getActivity(),R.layout.email_spinner,freqVals);
        frequency.setAdapter(arrayAdapter);

        // A stored frequency of 0 skips the selection, so the spinner stays on its first entry, 1.
        if (mailSender.getFrequency() != 0 ) {
            int arrayPosition = arrayAdapter.getPosition(mailSender.getFrequency());
            frequency.setSelection(arrayPosition);
        }

        // A Spinner also reports its initial selection, so this can run once when the view is
        // first laid out and save the value shown.
        frequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen value is saved before the next send time is recomputed from it.
                mailSender.setFrequency((Integer) frequency.getItemAtPosition(position),getActivity());
                mailSender.setNextSendTime(getActivity());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Formats a 24-hour clock time. In 12-hour mode, 0:05 becomes "12:05 AM", 13:30 becomes "1:30
     * PM" and 12:00 becomes "12:00 PM"; in 24-hour mode only the minutes are padded, giving
     * "0:05".
     */
    private void setStartTimeText(int hours, int minutes) {
        String hoursStr = String.valueOf(hours);

        String minuteStr = String.valueOf(minutes);
        if (minutes < 10) minuteStr = "0" + minuteStr;

        String amPm = "";
        if (!use24Hour) {
            if (hours >= 12) {
                hours = hours - 12;
                amPm = " PM";
            } else
                amPm = " AM";
            hoursStr = String.valueOf(hours == 0 ? 12 : hours);
        }

        String setText = hoursStr + ":" + minuteStr + amPm;
        startTimeText.setText(setText);
    }

    private void setAlarmsOnly(Boolean enable) {
        mailSender.setAlarmsOnlyEnabled(enable,getActivity());

        // True means alarms only, so the schedule settings are hidden.
        if (enable) scheduleBox.setVisibility(View.GONE);
        else scheduleBox.setVisibility(View.VISIBLE);
    }

    private void enterEmail() {
        enteringEmail = true;

        UserInputDialog uid = new UserInputDialog();
        uid.addText("Enter an Email Address","Add");
        uid.setResponseListener(this);
        uid.show(getActivity().getFragmentManager(), "EmailSetup");
    }

    @Override
    public void onEmailAddressClick(View view, int position) {
        toDelete = position;
        // The address is read here only for the prompt text; the actual removal waits for the
        // dialog's answer.
        final String email = mailSender.getMailList().get(toDelete);

        YesNoDialogFragment dialogFragment = new YesNoDialogFragment();
        dialogFragment.setResponseListener(this);
        dialogFragment.setMessage("Are you sure you want to remove the following email address: " + email,"Remove Address");
        dialogFragment.show(getFragmentManager(),"EmailSetup");
    }

    private void deleteAddress(int position) {
        // A position at or past the end of the list is ignored, for example if the list shrank
        // while the dialog was open; removeAddress receives the address string rather than the
        // index.
        if (this.mailSender.getMailList().size() > position ) {
            mailSender.removeAddress(mailSender.getMailList().get(position),getActivity());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFinishedYesNo(Boolean confirmed) {
        if (confirmed) deleteAddress(toDelete);
    }

    /**
     * Runs on the main thread and shows any message's object as text; it does nothing once the
     * fragment has no context, and both buttons only close the alert.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (EmailAddressSetupLayoutFragment.this.getContext() != null){
                AlertDialog.Builder builder = new AlertDialog.Builder(EmailAddressSetupLayoutFragment.this.getContext());

                builder.setMessage(String.valueOf(inputMessage.obj));
                builder.setPositiveButton("OK",null);
                builder.setNegativeButton("Cancel",null);
                builder.create().show();
            }
        }
    };

    @Override
    public void onInputFinished(String response) {
        // Only input started from enterEmail is added.
        if (enteringEmail) mailSender.addToMailList(response,getActivity());
        // The list is refreshed even when nothing was added.
        adapter.notifyDataSetChanged();
        enteringEmail = false;
    }

    /**
     * Public and false by default; read by setStartTimeText and the time picker.
     */
    public boolean use24Hour = false;
}
