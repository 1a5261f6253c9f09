/*
 * Shows a series of input warnings in one dialog, one page per OK press. Each setter queues a
 * warning code when its check failed or its list is non-empty, so the order of the setter calls
 * sets the page order. The display methods show the dialog only when something is queued.
 * setupText takes the first queued code and fills in the title and message; OK then shows the next
 * page, or dismisses once the queue is empty.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.viewmodels.InputState;

import java.util.ArrayDeque;
import java.util.List;

public class InputWarningFragment extends DialogFragment {
    private Button ok;
    private TextView message;
    private boolean passedRhControl;

    /**
     * Codes placed in toShow to pick a page; they must stay distinct from one another.
     */
    private int showChannelWarning = 0;
    private int showAlarmWarning = 1;
    private int showRampWarning = 2;
    private int showProgramRhWarning = 3;
    private int showManualRhWarning = 4;

    private boolean passedRampTest;

    /**
     * Pending warning codes, taken from the front in the order the setters added them.
     */
    private ArrayDeque<Integer> toShow;

    private List<InputState> inputsAffected;
    private List<String> inputAlarmsAffected;

    public InputWarningFragment(){
        toShow = new ArrayDeque<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_fragment_input_warning, null);

        ok = (Button) view.findViewById(R.id.button_ok);
        message = (TextView) view.findViewById(R.id.message);


        setupText();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okClicked();
            }
        });

        return view;
    }

    private void setupText() {
        ok.setText("OK");
        getDialog().setTitle("Input Warning");

        // The queue can be empty here only if the view is created when nothing was queued; the
        // dialog then closes at once.
        if(toShow.size()>0){
            Integer toShowInt = toShow.removeFirst();

            // Each Integer is unboxed for comparison with the int codes.
            if(toShowInt==showChannelWarning){
                setupChannelWarningText();
            }else if(toShowInt==showAlarmWarning){
                setupAlarmWarningText();
            }else if(toShowInt==showRampWarning){
                getDialog().setTitle("Setpoint Warning");
                message.setText("This program has steps that appear to ramp too quickly, and might not be attainable within the given timeframe.");
            }else if(toShowInt==showManualRhWarning){
                setupRhWarningText(toShowInt);
            }else if(toShowInt==showProgramRhWarning){
                setupRhWarningText(toShowInt);
            }

        }else{
            dismiss();
        }

    }

    private void setupAlarmWarningText() {
        String alarmsAffected="";
        // The list is non-empty here, because setAlarmsAffected queues this page only in that
        // case. One name takes "has"; several are joined with "/" and take "have", so [X, Y] gives
        // "X/Y have at least one setpoint...".
        int numberInputs = inputAlarmsAffected.size();
        if(numberInputs==1){
            alarmsAffected = inputAlarmsAffected.get(0) + " has at least one setpoint that is outside the current alarm ranges.  Please consider changing the setpoint or your alarm conditions.";
            message.setText(alarmsAffected);
        }else{
            alarmsAffected = inputAlarmsAffected.get(0);
            for(int i=1; i<inputAlarmsAffected.size(); i++){
                alarmsAffected+="/"+inputAlarmsAffected.get(i);
            }
            alarmsAffected+=" have at least one setpoint that is outside the current alarm ranges.  Please consider changing the setpoint or your alarm conditions.";
            message.setText(alarmsAffected);
        }

    }

    private void setupRhWarningText(Integer unit){
        String unitName="";
        if(unit == showManualRhWarning){
            getDialog().setTitle("RH Control");
            unitName = "These setpoints";
            message.setText(unitName + " may run outside of the RH control.");
        }else if(unit == showProgramRhWarning){
            getDialog().setTitle("RH Control");
            unitName="This program";
            message.setText(unitName + " may run outside of the RH control.");
        }
    }

    /**
     * setupText has already removed the code it showed, so an empty queue means the last page is
     * on screen.
     */
    private void okClicked(){
        if(toShow.size()==0){
            dismiss();
        }else{
            setupText();
        }


    }

    /**
     * A single input with either channel flag set gets the singular wording, and one with neither
     * flag set gets the plural wording. Several inputs are joined into one plural message.
     */
    private void setupChannelWarningText(){
        if(inputsAffected.size()==1){
            if(inputsAffected.get(0).channelA || inputsAffected.get(0).channelB){
                singleInputSingleChannel();
            }else{
                singleInputMultipleChannels();
            }
        }else if (inputsAffected.size()>1){
            multipleChannels();
        }
    }

    private void singleInputSingleChannel(){
        boolean channelB = inputsAffected.get(0).channelB;

        String channelWarning="";
        if(channelB){
            channelWarning = " has a channel that is off. Please consider re-enabling it if it is needed.";

            message.setText(inputsAffected.get(0).inputName+channelWarning);
        }else{
            channelWarning = " has a channel that is off. Please consider re-enabling it if it is needed.";

            message.setText(inputsAffected.get(0).inputName+channelWarning);
        }
    }

    private void singleInputMultipleChannels(){
        String channelWarning=" has channels that are off. Please consider re-enabling them if it is needed.";

        String inputName = inputsAffected.get(0).inputName+channelWarning;
        message.setText(inputName);
    }

    private void multipleChannels(){
        String inputName="";
        String channelWarning=" has channels that are off. Please consider re-enabling them if it is needed.";

        inputName = inputsAffected.get(0).inputName;
        // For example, inputs named P, Q and R produce "P/Q/R has channels that are off...".
        for(int i=1; i<inputsAffected.size(); i++){
            inputName+="/" + inputsAffected.get(i).inputName;

        }
        message.setText(inputName+channelWarning);
    }


    /**
     * Stores the list used by the channel page and queues that page only for a non-null, non-empty
     * list.
     */
    public void setInputsAffected(List<InputState> inputsAffectedInput){
        inputsAffected = inputsAffectedInput;

        if(inputsAffected!=null && inputsAffected.size()>0){
            toShow.add(showChannelWarning);
        }
    }

    public void setAlarmsAffected(List<String> alarmsAffectedInput){
        inputAlarmsAffected = alarmsAffectedInput;

        if(inputAlarmsAffected!=null && inputAlarmsAffected.size()>0){
            toShow.add(showAlarmWarning);
        }
    }

    /**
     * Only a failed check queues a page: the manual code when manual is true, otherwise the
     * program code.
     */
    public void setPassedManualRhControl(boolean passed,boolean manual){
        if(!passed) {
            if (manual){
                toShow.add(showManualRhWarning);
            }else{
                toShow.add(showProgramRhWarning);
            }
        }
        passedRhControl=passed;
    }

    public void displayAlarmWarning(FragmentManager fragmentManager, String tag){
        if(toShow.size()>0){
            this.show(fragmentManager,tag);
        }
    }

    public void displayChannelWarnings(FragmentManager fragmentManager, String tag) {
        if(toShow.size()>0){
            this.show(fragmentManager,tag);
        }
    }

    /**
     * A failed ramp check queues the setpoint page; a passed one queues nothing.
     */
    public void setPassedRampTest(boolean inputtedrampTest) {
        if(inputtedrampTest==false){
            toShow.add(showRampWarning);
        }
        passedRampTest=inputtedrampTest;
    }

    /**
     * setInputsAffected must have been called with a non-null list first.
     */
    public boolean inputsAffected(){
        return inputsAffected.size()>0;
    }
}
