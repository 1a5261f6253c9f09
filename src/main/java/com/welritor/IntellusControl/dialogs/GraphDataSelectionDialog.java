/*
 * Lets the user choose which unit type goes on a graph's left and right axes and which series
 * under each are shown, then writes those choices back into the GraphDataSet read from the
 * arguments bundle that makeArgs builds. onCreateView fills two spinners, and updateAxisTypeList
 * keeps their lists from offering the same unit. Each spinner selection replaces that side's
 * holder contents with one OnOffPickerFragment per series of the chosen unit, tagged with the
 * series name. OK copies every picker's on/off state and both axis names into the data set and
 * then notifies the listener, while Cancel only dismisses.
 */
package com.welritor.IntellusControl.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.graphing.GraphDataSet;

import java.util.ArrayList;

/**
 * Used to determine which data sets to display in a graph.
 */
public class GraphDataSelectionDialog extends DialogFragment {
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.dialogs.GraphDataSelectionDialog.";

    private static final String KEY_DATASET = KEY_PREFIX + "dataSet";

    /**
     * Callers set the returned bundle as this fragment's arguments, and onCreateView reads the
     * data set back under the same key.
     */
    public static Bundle makeArgs(GraphDataSet dataSet) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_DATASET, dataSet);
        return args;
    }

    private ArrayAdapter<String> leftAxisNamesAdapter;
    private ArrayAdapter<String> rightAxisNamesAdapter;

    /**
     * Tags of the picker fragments currently added for each side; each tag is a series name, so it
     * is also the key passed to setSeriesShowable.
     */
    private ArrayList<String> leftPickerTags = new ArrayList<>();
    private ArrayList<String> rightPickerTags = new ArrayList<>();

    public interface ClosedGraphSelectionListener {
        void onClosed();
    }

    private GraphDataSet dataSet;
    private ClosedGraphSelectionListener selectionClosed;
    private String leftAxisName;
    private String rightAxisName;
    /**
     * Unit names offered by both spinners, with "None" at index 0.
     */
    private ArrayList<String> axisTypeNames;

    public GraphDataSet getDataSet() {
        return dataSet;
    }

    public String getLeftAxisName() {
        return leftAxisName;
    }

    public String getRightAxisName() {
        return rightAxisName;
    }

    public void setOnSelectionClosedListener(ClosedGraphSelectionListener listener) {
        selectionClosed = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_fragment_graph_data_selection, null);

        Bundle args = getArguments();
        dataSet = args.getParcelable(KEY_DATASET);

        leftAxisName = dataSet.getLeftAxis();
        rightAxisName = dataSet.getRightAxis();

        axisTypeNames = dataSet.getAxisTypeNames();
        // "None" goes first so either axis can be left empty; updateAxisTypeList never removes it,
        // so both spinners can show it at the same time.
        axisTypeNames.add(0, "None");

        Spinner leftSpinner = view.findViewById(R.id.left_unit_spinner);

        // Both adapters must exist before the first setupAxisSpinner call, because
        // updateAxisTypeList refills the left and right adapters together.
        leftAxisNamesAdapter = new ArrayAdapter<>(getActivity(), R.layout.program_custom_spinner_text, new ArrayList<>());
        rightAxisNamesAdapter = new ArrayAdapter<>(getActivity(), R.layout.program_custom_spinner_text, new ArrayList<>());

        leftSpinner.setAdapter(leftAxisNamesAdapter);
        setupAxisSpinner(leftSpinner, leftAxisName, leftPickerTags, R.id.left_picker_holder);

        Spinner rightSpinner = view.findViewById(R.id.right_unit_spinner);
        rightSpinner.setAdapter(rightAxisNamesAdapter);
        setupAxisSpinner(rightSpinner, rightAxisName, rightPickerTags, R.id.right_picker_holder);

        Button okButton = view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDismiss();
            }
        });

        Button cancelButton = view.findViewById(R.id.button_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Every series' showable flag is cleared first, so only series whose picker on either side
     * reads on end up shown. The listener must have been set before OK is pressed, since it is
     * called without a null check.
     */
    private void doDismiss() {
        dataSet.showNone();
        updateDataset(leftPickerTags);
        updateDataset(rightPickerTags);

        dataSet.setLeftAxis(leftAxisName);
        dataSet.setRightAxis(rightAxisName);

        selectionClosed.onClosed();
        dismiss();
    }


    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null)
            return;

        // Converts 720 dp to pixels for the current screen (for example 1440 px at a density of
        // 2.0) and fixes the dialog at that width, with a height that fits its content.
        int dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 720, getResources().getDisplayMetrics());

        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog d = getDialog();

        d.setTitle("Data selection");
    }

    /**
     * Fills both lists and installs the listener that rebuilds the pickers on each selection. It
     * then selects the stored axis name if the list holds it; otherwise the spinner stays on its
     * first entry, "None".
     */
    protected void setupAxisSpinner(Spinner spinner,
                                    String currentAxisName,
                                    final ArrayList<String> pickerTags,
                                    final int holderId) {
        updateAxisTypeList(axisTypeNames, holderId);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Spinner spinner = (Spinner) adapterView;
                String axisName = (String) spinner.getAdapter().getItem(i);

                // The old picker states go into the data set before the pickers are replaced. The
                // field is updated afterwards so that the next list rebuild removes the new name
                // from the other spinner.
                if (holderId == R.id.left_picker_holder) {
                    updatePickers(holderId, pickerTags, axisName, leftAxisName);

                    leftAxisName = axisName;
                } else {
                    updatePickers(holderId, pickerTags, axisName, rightAxisName);

                    rightAxisName = axisName;
                }

                updateAxisTypeList(axisTypeNames, holderId);

                // Keeps the other spinner on its chosen name after its list is rebuilt.
                View root = getView();
                if (root != null) {
                    boolean isLeft = holderId == R.id.left_picker_holder;
                    Spinner other = root.findViewById(isLeft ? R.id.right_unit_spinner : R.id.left_unit_spinner);
                    // getPosition returns -1 when the name is absent, and the check below skips
                    // that case.
                    int pos = isLeft ? rightAxisNamesAdapter.getPosition(rightAxisName)
                            : leftAxisNamesAdapter.getPosition(leftAxisName);
                    // A rebuilt list can move the other side's name to a new index. For example,
                    // with names [None, A, B, C] and the right axis on B, moving the left axis
                    // from A to C turns the right list from [None, B, C] into [None, A, B], so B
                    // moves from 1 to 2.
                    if (other != null && pos >= 0 && other.getSelectedItemPosition() != pos)
                        other.setSelection(pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (currentAxisName != null && axisTypeNames.contains(currentAxisName)) {
            if (holderId == R.id.left_picker_holder) {
                spinner.setSelection(leftAxisNamesAdapter.getPosition(currentAxisName));
            } else
                spinner.setSelection(rightAxisNamesAdapter.getPosition(currentAxisName));
        }
    }

    /**
     * Each side lists every name except the one chosen on the other side, unless that choice is
     * "None". For example, names [None, A, B] with left A and right None give the left list [None,
     * A, B] and the right list [None, B]. Both axis names must be non-null here.
     */
    protected void updateAxisTypeList(ArrayList<String> unitNames, final int holderId) {
        //ensure left and right axis are different
        ArrayList<String> leftAxisList = new ArrayList<>(unitNames);

        if (!rightAxisName.equals("None"))
            leftAxisList.remove(rightAxisName);

        leftAxisNamesAdapter.clear();

        leftAxisNamesAdapter.addAll(leftAxisList);

        ArrayList<String> rightAxisList = new ArrayList<>(unitNames);

        if (!leftAxisName.equals("None"))
            rightAxisList.remove(leftAxisName);

        rightAxisNamesAdapter.clear();
        rightAxisNamesAdapter.addAll(rightAxisList);
    }


    /**
     * Reads the on/off state of each listed picker into the data set; tags whose fragment is
     * missing, or is not an OnOffPickerFragment, are skipped.
     */
    private void updateDataset(ArrayList<String> pickerTags) {
        FragmentManager fm = getChildFragmentManager();

        for (String tag : pickerTags) {
            Fragment fragment = fm.findFragmentByTag(tag);

            if (fragment == null || !(fragment instanceof OnOffPickerFragment))
                continue;

            dataSet.setSeriesShowable(tag, ((OnOffPickerFragment) fragment).isOn());
        }
    }

    /**
     * Saves the current pickers' states and removes them in one transaction, then adds one picker
     * per series of the new unit, each starting from the data set's stored showable state.
     * Choosing "None" leaves the holder empty.
     */
    private void updatePickers(int holderId, ArrayList<String> pickerTags, String axisName, String currentAxisName) {
        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction trans = fm.beginTransaction();

        for (String tag : pickerTags) {
            Fragment fragment = fm.findFragmentByTag(tag);

            if (fragment != null && (fragment instanceof OnOffPickerFragment))
                dataSet.setSeriesShowable(tag, ((OnOffPickerFragment) fragment).isOn());

            if (fragment != null)
                trans.remove(fragment);
        }

        trans.commit();

        pickerTags.clear();

        if (!axisName.equals("None")) {
            ArrayList<String> serieses = dataSet.getSeriesNames(axisName, false);

            for (String series : serieses) {
                trans = fm.beginTransaction();

                Bundle args = OnOffPickerFragment.makeArgs(series, dataSet.isSeriesShowable(series));

                OnOffPickerFragment pickerFragment = new OnOffPickerFragment();
                pickerFragment.setArguments(args);

                trans.add(holderId, pickerFragment, series);
                pickerTags.add(series);

                trans.commit();
            }
        }

        // Applies all committed transactions now, so findFragmentByTag finds the new pickers when
        // OK is pressed or the selection changes again.
        fm.executePendingTransactions();
    }
}
