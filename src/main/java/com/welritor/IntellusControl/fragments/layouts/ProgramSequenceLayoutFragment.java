/*
 * Edits a program sequence, a list of steps, each naming a program and an iteration count, shown
 * as one child ProgramSequenceStepFragment per step. loadDataset dispatches on dataset id: the
 * sequence dataset creates the SequenceViewModel and draws the steps, the program names dataset
 * fills the choices each step offers, and the mode dataset can make the screen read only. Each
 * edit from a step fragment or the add button changes the view model, calls valueChanged and
 * rebuilds the steps through updateAll, which reuses fragments by tag and removes those past the
 * new step count. Saving writes through saveSequence with a listener that toasts the result, and
 * cancelling restores the view model's snapshot. Step fragments pick their program index from
 * programNames when updateAll runs, so names should be loaded before the sequence.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.ProgramCustomDeleteDialogFragment;
import com.welritor.IntellusControl.fragments.SaveCancelFragment;
import com.welritor.IntellusControl.fragments.picker.ProgramSequenceStepFragment;
import com.welritor.IntellusControl.viewmodels.BaseProgramWriter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.ModeStatus;
import com.welritor.IntellusControl.viewmodels.ProgramList;
import com.welritor.IntellusControl.viewmodels.SequenceViewModel;
import com.welritor.IntellusControl.views.SizeNotifyLinearLayout;

import java.util.ArrayList;

public class ProgramSequenceLayoutFragment extends BaseDataLayoutFragment
    implements SaveCancelFragment.OnCommitListener {

    /**
     * Restored by setMessagesToDefault on resume and after every save; clearing all steps
     * overrides them for one save.
     */
    private static final String defaultSuccessfulMessage = "Sequence successfully written.";
    private static final String defaultUnsuccessfulMessage = "Sequence failed to write";

    private SequenceViewModel sequence;
    /**
     * Tags of the attached step fragments, "sequenceStep1" to "sequenceStepN"; recreated in
     * onCreateView and used by updateAll to find fragments to remove.
     */
    private ArrayList<String> stepTags;
    private ArrayList<String> programNames = new ArrayList<>();
    private SizeNotifyLinearLayout stepFragmentWrapper;
    private ScrollView scroll;
    private ProgressDialog progressDialog;
    /**
     * Set by the add button so that the next size change of the step wrapper scrolls to the bottom
     * once.
     */
    private boolean doScroll;
    /**
     * Stays false until dataset 34 has loaded; while false, every resume opens a loading dialog.
     */
    private boolean sequenceLoaded = false;
    /**
     * Cleared when the mode dataset reports type 4 and passed into every step fragment's
     * arguments.
     */
    private boolean editable = true;
    private String successfulMessage;
    private String unsuccessfulMessage;
    private Button addStep;
    private Button clearSteps;

    public ProgramSequenceLayoutFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Set before super.onCreateView; idView is also the container new step fragments are added
        // to in setupProgramSequenceStepFragment.
        idLayout = R.layout.fragment_program_sequence;
        idView = R.id.layout_step_fragments;
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        addStep = (Button)v.findViewById(R.id.button_program_sequence_add_step);
        addStep.setOnClickListener(addStepListener());

        clearSteps = (Button)v.findViewById(R.id.button_program_sequence_clear);
        clearSteps.setOnClickListener(new ClearStepsListener());

        scroll = (ScrollView)v.findViewById(R.id.scroll_program_sequence_steps);
        stepFragmentWrapper = (SizeNotifyLinearLayout)v.findViewById(R.id.layout_step_fragments_sizer);
        // Scrolling waits for the wrapper's size change so that a newly added step has been laid
        // out and the bottom includes it.
        stepFragmentWrapper.setOnSizeChangedListener(scrollListener());
        stepTags = new ArrayList<>();
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        setMessagesToDefault();
        // loadSequence dismisses this dialog; each resume before then makes a new one.
        if(!sequenceLoaded)
            startProgressDialog("Sequence is loading, please wait.");
    }

    @Override
    public void loadDataset(DatasetViewModel data) {
        if (data != null) {
            // dataset ids: 14 mode, 31 program names, 34 sequence, 35 altered sequence
            switch(data.getDatasetId()) {
                case 34:
                    loadSequence(data);
                    break;
                case 35:
                    loadAlterSequence(data);
                    break;
                case 31:
                    loadProgramNames(data);
                    break;
                case 14:
                    loadMode(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only ever disables editing; a later mode with another type does not re-enable the buttons.
     */
    private void loadMode(DatasetViewModel data){
        ModeStatus mode = new ModeStatus(data);
        // mode type 4: a sequence is running, so it cannot be edited
        if(mode.getModeType() == 4){
            editable = false;
            clearSteps.setEnabled(false);
            addStep.setEnabled(false);
        }
    }

    /**
     * Applies dataset 35 to the existing view model, so dataset 34 must have loaded first; the
     * step fragments are not redrawn here.
     */
    protected void loadAlterSequence(DatasetViewModel data){
        sequence.loadDataset(data);
    };

    protected void loadSequence(DatasetViewModel data) {
        // The view model is replaced wholesale, and the steps are rebuilt before the loading
        // dialog closes.
        sequence = new SequenceViewModel(data);
        updateAll();
        progressDialog.dismiss();
        sequenceLoaded = true;
        // editable only reflects mode datasets received before this point.
        if(!editable){
            Toast.makeText(getActivity(),
                    "Sequence is currently running. Opening in read only mode.",
                    Toast.LENGTH_LONG).show();
        }
    }

    protected void loadProgramNames(DatasetViewModel data) {
        // The names are replaced but the steps are not redrawn, so names arriving after the
        // sequence only show after the next updateAll.
        programNames.clear();
        programNames.addAll(ProgramList.parsePrograms(data));
    }

    /**
     * For each step 1 to N, sets up or updates the fragment tagged "sequenceStep" plus the step
     * number, committing each separately, then removes in one transaction any tag from the
     * previous list missing from the new one. Going from 4 steps to 3 removes only
     * "sequenceStep4"; fragments 1 to 3 stay and receive the new step's arguments.
     */
    protected void updateAll(){
        FragmentManager fm = getChildFragmentManager();
        int numSteps = sequence.numberOfSteps();

        ArrayList<String> stepTags2 = new ArrayList<>();
        for(int step = 1; step <= numSteps; step++) {
            String tag = "sequenceStep" + step;
            String name = sequence.getNameForStep(step);
            // A name not in programNames gives -1, which falls back to selecting the first
            // program.
            int index = programNames.indexOf(name);

            double iterations = sequence.getIterationsForStep(step);

            String label = "Step " + step;
            Bundle args =
                    ProgramSequenceStepFragment.makeArgs(
                            step,
                            iterations,
                            label,
                            programNames,
                            index == -1 ? 0 : index,
                            editable
                    );
            ProgramSequenceStepFragment frag = setupProgramSequenceStepFragment(args, tag, fm);
            // Listeners are set on every rebuild, including on reused fragments.
            frag.setOnDeleteStepListener(deleteStepListener());
            frag.setOnProgramChangeListener(stepProgramChangeListener());
            frag.setOnIterationsListener(stepIterationsChangeListener());

            stepTags2.add(tag);
        }

        FragmentTransaction trans = fm.beginTransaction();

        for (String tag : stepTags) {
            if (!stepTags2.contains(tag)) {
                final Fragment f = fm.findFragmentByTag(tag);
                if (f != null) {
                    trans.remove(f);
                }
            }
        }

        trans.commit();
        // Running the transaction now means the removed fragments are gone before stepTags is
        // swapped to the new list.
        fm.executePendingTransactions();

        stepTags.clear();
        stepTags.addAll(stepTags2);
    }

    private View.OnClickListener addStepListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                String selectedName = null;

                // A new step always uses the first program name; with no names, nothing is added
                // and a toast explains why.
                if(programNames.size() > 0)
                    selectedName = programNames.get(0);

                if(selectedName != null) {
                    if (sequence.addStep(programNames.get(0))) {
                        doScroll = true; // we want to scroll to the bottom of the steps list on the next layout pass
                        valueChanged();
                        updateAll(); // update the steps
                    }
                } else {
                    Toast.makeText(getActivity(), "No multi-step programs found. Cannot create a sequence.", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private SizeNotifyLinearLayout.OnSizeChangedListener scrollListener(){
        return new SizeNotifyLinearLayout.OnSizeChangedListener() {
            public void sizeChanged(){
                // One-shot: cleared after a single scroll so other layout changes don't jump to
                // the bottom.
                if(doScroll) {
                    scrollStepsToBottom();
                    doScroll = false;
                }
            }
        };
    }

    private ProgramSequenceStepFragment.OnDeleteStepListener deleteStepListener(){
        return new ProgramSequenceStepFragment.OnDeleteStepListener() {
            @Override
            public void onDeletedStep(int index) {
                // Only a change the view model accepts marks the screen changed and redraws the
                // steps.
                if(sequence.deleteStep(index)) {
                    valueChanged();
                    updateAll();
                }
            }
        };
    }

    private ProgramSequenceStepFragment.OnProgramChangeListener stepProgramChangeListener(){
        return new ProgramSequenceStepFragment.OnProgramChangeListener() {
            @Override
            public void onProgramChange(int index, String name) {
                if(sequence.setStepName(index, name)) {
                    valueChanged();
                    updateAll();
                }
            }
        };
    }

    private ProgramSequenceStepFragment.OnIterationsChangeListener stepIterationsChangeListener(){
        return new ProgramSequenceStepFragment.OnIterationsChangeListener() {
            @Override
            public void onIterationsChange(int index, int iterations) {
                if(sequence.setStepIterations(index, iterations)) {
                    valueChanged();
                    updateAll();
                }
            }
        };
    }

    @Override
    public void onCommit(final SaveCancelFragment.CommitValue value) {
        // Cancel restores and discards the snapshot, redrawing only if the restore succeeded; save
        // opens a dialog, and the result is handled in saveListener.
        if (value == SaveCancelFragment.CommitValue.CANCEL) {
            if(sequence.restoreFromSnapshot()) {
                sequence.discardSnapshot();
                updateAll();
            }
        } else {
            startProgressDialog("Saving sequence to Intellus. Please wait.");
            sequence.saveSequence(saveListener(), getApp());
        }
    }

    protected void startProgressDialog(String message){
        // Each call makes a new dialog and replaces the reference, so later dismiss calls reach
        // only the latest one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private BaseProgramWriter.RemoteDeviceListener saveListener(){
        return new BaseProgramWriter.RemoteDeviceListener(){
            @Override
            public void onFinishedWriting(boolean success){
                progressDialog.dismiss();

                // Messages are reset right after use, so the clear-steps messages apply to one
                // save only.
                String message = success ? successfulMessage : unsuccessfulMessage;
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                setMessagesToDefault();
                // The snapshot is discarded whether or not the write succeeded, then the steps are
                // redrawn from the view model.
                sequence.discardSnapshot();
                updateAll();
            }
        };
    }

    private void setMessagesToDefault(){
        successfulMessage = defaultSuccessfulMessage;
        unsuccessfulMessage = defaultUnsuccessfulMessage;
    }

    private void scrollStepsToBottom(){
        // Scrolls vertically to the scroll view's own bottom coordinate, keeping the horizontal
        // offset at 0.
        scroll.scrollTo(0, scroll.getBottom());
    }

    protected ProgramSequenceStepFragment setupProgramSequenceStepFragment(
            Bundle args, String tag, FragmentManager fm) {

        FragmentTransaction trans = fm.beginTransaction();
        ProgramSequenceStepFragment f = setupProgramSequenceStepFragment(args, tag, trans);
        // Each step's transaction is committed on its own, allowing state loss, unlike the removal
        // transaction in updateAll, which uses commit.
        trans.commitAllowingStateLoss();

        return f;
    }

    protected ProgramSequenceStepFragment setupProgramSequenceStepFragment(Bundle args,
            String tag, FragmentTransaction trans) {

        FragmentManager fm = getChildFragmentManager();
        // An existing fragment of the right type is reused and given the new arguments through
        // setArgumentsPostCreate; one of another type is removed in the same transaction and
        // replaced; with none, a new fragment is added to idView.
        Fragment f = fm.findFragmentByTag(tag);

        ProgramSequenceStepFragment f2 = null;

        if (f != null) {
            if (!(f instanceof ProgramSequenceStepFragment)) {
                trans.remove(f);
                f2 = null;
            } else {
                f2 = (ProgramSequenceStepFragment) f;
            }
        }

        if (f2 == null) {
            f2 = new ProgramSequenceStepFragment();
            f2.setArguments(args);
            trans.add(idView, f2, tag);
        } else {
            f2.setArgumentsPostCreate(args);
        }

        return f2;
    }

    /**
     * Returns null because this screen writes through saveSequence, not through a write bundle.
     */
    @Override
    public Bundle updateViewModel(DatasetViewModel data) {

        return null;
    }

    /**
     * Asks for confirmation; on yes, and if the view model clears its steps, the empty sequence is
     * saved at once with clear-specific messages.
     */
    private class ClearStepsListener implements ProgramCustomDeleteDialogFragment.DeleteDialogListener, View.OnClickListener{
        @Override
        public void onClick(View v) {
            ProgramCustomDeleteDialogFragment dialog = new ProgramCustomDeleteDialogFragment();
            dialog.setMessage(R.string.program_sequence_clear_message);
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), "DeleteDialog");
        }

        @Override
        public void onDeleteProgram(boolean yes) {
            if(yes && sequence.clearSteps()){
                startProgressDialog("Deleting all sequence steps. Please wait.");
                successfulMessage = "Successfully removed all sequence steps.";
                unsuccessfulMessage = "Error clearing all sequence steps.";
                sequence.saveSequence(saveListener(), getApp());
            }
        }
    }
}
