package com.welritor.IntellusControl.fragments.status;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.services.DatasetParameter;

/**
 * Fragment for status and current value of an alert
 */
public class AlertStatusWidgetFragment extends StatusWidgetFragment {

    private LinearLayout background;
    /**
     * Creates the elements of the fragment
     *
     * @param inflater  The inflater
     * @param container The view group
     *
     * @param savedInstanceState
     *                  Bundle for restoring
     * @return The view of the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the view and binds icon, type, unitsLabel and currentValue, so
        // those fields can only be used after this call.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        background = (LinearLayout) v.findViewById(R.id.status_widget_background_layout);
        Log.d("AlertWidget", background == null ? "null" : "not null");

        icon.setImageResource(R.drawable.alarms_icon_white);
        type.setText(R.string.status_alarm_type);
        unitsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getBaseContext().getResources().getDimension(R.dimen.fragment_status_widget_medium_font_size));
        // Runs before the arguments are read, so the tile shows the cleared state whenever no
        // alarm is passed in.
        clearAlarm();
        Bundle arguments = getArguments();
        if (arguments != null) {
            String alarm = arguments.getString("com.welritor.IntellusControl.fragments.StatusWidgetFragment.currentValue");
            String description = arguments.getString("com.welritor.IntellusControl.fragments.StatusWidgetFragment.unitsLabel");
            // An alarm is shown only when both strings are present; if either is missing the tile
            // stays cleared.
            if (alarm != null && description != null) {
                setAlarm(alarm, description);
            }
        }
        // A long press writes Silence_Buzzer = Yes through the app and returns true, so the press
        // counts as consumed.
        longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Bundle data = new Bundle();
                data.putParcelable("Silence_Buzzer", new DatasetParameter("Silence_Buzzer", "Yes"));
                ((BaseActivity) getActivity()).getApp().sendWriteMessage(data);
                return true;
            }
        };
        return v;
    }


    /**
     * Sets the alarm description and alarm value
     *
     * @param alarm Description of the alarm
     * @param description
     *              The alarm value
     */
    public void setAlarm(String alarm, String description) {
        currentValue.setText(alarm);
        unitsLabel.setText(description);
        // Assumes onCreateView has already set background; called before that, this throws a
        // NullPointerException.
        background.setBackgroundResource(R.drawable.alert_widget_background);
    }

    /**
     * Clears all alarms and sets values to default
     */
    public void clearAlarm() {
        currentValue.setText(R.string.status_alarm_clear_first_line);
        unitsLabel.setText(R.string.status_alarm_clear_second_line);
        background.setBackgroundResource(R.drawable.status_widget_background);
    }
}
