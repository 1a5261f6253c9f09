/*
 * Walks the user through the maintenance items of a ChamberMaintenance one at a time, showing each
 * item's title and message. "Maintenance Finished" reports the current item as completed before
 * moving on, while "Remind Me Later" moves on without reporting it. After the last item the dialog
 * closes. setup must be called before the dialog is shown.
 */
package com.welritor.IntellusControl.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberMaintenance;
import com.welritor.IntellusControl.viewmodels.chamber.MaintenanceItem;

public class MaintenanceDialogFragment extends DialogFragment {

    private Button finishedMaintenance;
    private Button remindLater;
    private TextView message;
    private int listSize=0;
    private int currentItem=0;

    /**
     * Static, so it outlives a recreated fragment and is shared by every instance; the saved
     * position is restored only while this is still set.
     */
    private static ChamberMaintenance chamberMaintenance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_fragment_maintenance, null);

        // Restores the saved position after recreation, so the dialog reopens on the item it was
        // showing.
        if (savedInstanceState != null && chamberMaintenance != null) {
            listSize = savedInstanceState.getInt("listSize", listSize);
            currentItem = savedInstanceState.getInt("currentItem", currentItem);
        }

        finishedMaintenance = (Button) view.findViewById(R.id.finished);
        remindLater = (Button) view.findViewById(R.id.later);
        message = (TextView) view.findViewById(R.id.message);


        setupText();

        finishedMaintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maintenanceFinished();
            }
        });

        remindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remindAgainLater();
            }
        });

        return view;
    }

    private void setupText() {
        finishedMaintenance.setText("Maintenance Finished");
        remindLater.setText("Remind Me Later");

        getDialogText();
    }

    public void setup(ChamberMaintenance inputtedChamberMaintenance)
    {
        chamberMaintenance = inputtedChamberMaintenance;
        listSize = chamberMaintenance.getMaintenanceList().size();
    }

    public void getDialogText(){
        // When the index is out of range, the text is left as it was.
        if(listSize>currentItem)
        {
            message.setText(((MaintenanceItem) chamberMaintenance.getMaintenanceList().get(currentItem)).getMessage());
            getDialog().setTitle(((MaintenanceItem) chamberMaintenance.getMaintenanceList().get(currentItem)).getTitle());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("listSize", listSize);
        outState.putInt("currentItem", currentItem);
    }

    @Override
    public void dismiss(){
        super.dismiss();
    }

    private void maintenanceFinished()
    {
        // The activity is passed along with the current item when recording completion.
        chamberMaintenance.maintenanceCompleted((MaintenanceItem) chamberMaintenance.getMaintenanceList().get(currentItem),getActivity());
        checkIfMoreMessages();
    }

    private void remindAgainLater()
    {
        checkIfMoreMessages();
    }

    /**
     * For example, with three items and currentItem at 2, the increment makes it 3, which is not
     * below 3, so the dialog closes.
     */
    private void checkIfMoreMessages()
    {
        currentItem++;
        if(currentItem < listSize)
        {
            getDialogText();
        }
        else
        {
            dismiss();
        }

    }


}
