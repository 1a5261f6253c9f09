package com.welritor.IntellusControl.fragments.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;

import java.util.ArrayList;

/** Fragment filled in to be a row in a program step that will contain Parameter Fragments
 *
 */

public class ProgramStepRowFragment extends Fragment implements ProgramStepParameterFragment.OnParameterChangeListener {

    // Stores the keys to each parameter completely
    //   For Example Param_3 specifies the 3rd parameter maintained in this Program Step Row fragment
    private ArrayList<String> paramTags;

    /** Constructor
     *
     */
    public ProgramStepRowFragment(){
        super();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_program_custom_step_row, container, false);

        // The list is recreated on every view creation, so it only holds the tags added by this
        // view's setup.
        paramTags = new ArrayList<String>();
        setArgumentsPostCreate(getArguments());
        // When saved state holds the same parameter keys as the arguments, this second pass skips
        // the keys already present in the row.
        setArgumentsPostCreate(savedInstanceState);

        setRetainInstance(false);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle cachedArguments = getArguments();
        outState.putAll(cachedArguments);
    }

    /** Resources are setup and modified AFTER the view has been created.  A parameter fragment
     *  is added for every parameter bundle found under the parameter prefix keys.
     *
     * @param args  Where we parse the input arguments and decide what to do
     */
    private void setArgumentsPostCreate(Bundle args){
        if (args != null){
            int numParams = args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams", -1);
            String paramPrefix = args.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix");
            // Both the count and the prefix must be present; with a count of 3 and prefix
            // "Param_", the keys Param_0, Param_1 and Param_2 are read.
            if (numParams != -1 && paramPrefix != null){
                // we should find some params here
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                for (int ii = 0; ii < numParams; ii++) {
                    String key = paramPrefix+ii;
                    Bundle paramBundle = args.getBundle(key);
                    // Missing indexes are skipped, so the number of added fragments can be below
                    // numParams.
                    if (paramBundle != null && !paramTags.contains(key)) {
                        if (fm.findFragmentByTag(key) == null) {
                            ProgramStepParameterFragment paramFrag = new ProgramStepParameterFragment();

                            paramFrag.setArguments(paramBundle);
                            // Each fragment is tagged with its parameter key, so it can be found again
                            // by that key through the child fragment manager.
                            transaction.add(R.id.fragment_program_custom_step_row_layout, paramFrag, paramPrefix + ii);
                        }
                        paramTags.add(paramPrefix+ii);
                    }
                }
                // All parameters go in one transaction, so the row's children are added together.
                transaction.commit();
            }
        }
    }



    /* Functions and Stuff for the Interface that connects a Parameter to the Step Fragment */

    @Override
    public void parameterChanged(Bundle newArgs) {
        // then time to pass this up the chain and get out of this fragment
        Fragment parent = getParentFragment();
        // Forwards the change upward unchanged; nothing is updated in this row, so the ancestor
        // that implements the listener handles it.
        if (parent instanceof ProgramStepParameterFragment.OnParameterChangeListener){
            ProgramStepParameterFragment.OnParameterChangeListener parentCast = (ProgramStepParameterFragment.OnParameterChangeListener ) parent;
            parentCast.parameterChanged(newArgs);
        }
    }

}
