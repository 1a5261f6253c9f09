/*
 * Shows a dialog that hosts a ProgramStepFragment in rows-only mode under the tag "lightGrid", fed
 * by the dialog's argument Bundle. When a view model is supplied, three master buttons each open a
 * parameter-editing dialog. Its result is applied to every light of the step through the view
 * model, reported to the parent fragment tagged as a master-control change, and then the grid is
 * refreshed from the view model. Without a view model (light-status mode), the master buttons are
 * hidden and the title comes from KEY_TITLE in the arguments.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.custom.ProgramStepFragment;
import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;
import com.welritor.IntellusControl.viewmodels.programcustom.CustomProgramViewModelBase;

import java.util.Set;

public class ValueGridDialogFragment extends DialogFragment implements ProgramStepParameterFragment.OnParameterChangeListener
{
  /**
   * The prefix is the fully qualified class name plus a dot, so each key below is namespaced to
   * this class.
   */
  private static final String KEY_PREFIX = ValueGridDialogFragment.class.getName() + ".";
  public static final String KEY_TAG = KEY_PREFIX + "tag";
  public static final String KEY_TITLE = KEY_PREFIX + "title";
  public static final String KEY_OUTPUT_TYPE = KEY_PREFIX+"outputType";
  /**
   * Stored under KEY_TAG in the dialog's arguments just before they are forwarded to the parent,
   * so the parent can tell master-button edits from single-light edits.
   */
  public static final String TAG_MASTER_CONTROL = "masterControl";
  /**
   * Read from the arguments in setArgumentsPostCreate, defaulting to true there; it enables or
   * disables the three master buttons.
   */
  private boolean editable;
  private int stepNumber;
  /**
   * Null selects light-status mode; it is set only through newInstance and is not kept in the
   * arguments Bundle.
   */
  private CustomProgramViewModelBase viewModel;

  /**
   * Passes a null view model, so onCreateView hides the master buttons and takes the title from
   * KEY_TITLE.
   */
  public static ValueGridDialogFragment newLightStatusInstance(Bundle args)
  {
    return newInstance(args, null);
  }

  public static ValueGridDialogFragment newInstance(Bundle args, CustomProgramViewModelBase viewModel)
  {
    ValueGridDialogFragment f = new ValueGridDialogFragment();
    f.setArguments(args);
    f.viewModel = viewModel;
    return f;
  }

  //region Convenience Methods for dumping a Bundle*********************************************************************
  static final String DUMP_TAG = "LightsArgsDump";
  static int tabDepth;

  private static void dump(Bundle bundle)
  {
    Set<String> keySet = bundle.keySet();
    for (String key : keySet)
    {
      Bundle b = dumpEntry(bundle, key);
      if(b != null)
      {
       tabDepth++;
       dump(b);
       tabDepth--;
      }
    }
  }

  private static Bundle dumpEntry(Bundle bundle, String key)
  {
    final int DEF_INT = -169;
    final double DEF_DOUBLE = DEF_INT;

    int i = bundle.getInt(key, DEF_INT);
    if(i != DEF_INT)
    {
      Log.i(DUMP_TAG, repeatString("-", tabDepth) + "Key: " + key + " Value: "+i);
      return null;
    }
    double v = bundle.getDouble(key, DEF_DOUBLE);
    if(v != DEF_DOUBLE)
    {
      Log.i(DUMP_TAG, repeatString("-", tabDepth) + "Key: " + key + " Value: "+v);
      return null;
    }
    String s = bundle.getString(key, null);
    if(s != null)
    {
      Log.i(DUMP_TAG, repeatString("-", tabDepth) + "Key: " + key + " Value: "+s);
      return null;
    }
    Bundle b = bundle.getBundle(key);
    if(b != null)
    {
      Log.i(DUMP_TAG, repeatString("-", tabDepth) + "Key: " + key + " Value: "+"Container");
      return b;
    }
    boolean z = bundle.getBoolean(key);
    Log.i(DUMP_TAG, repeatString("-", tabDepth) + "Key: " + key + " Value: "+z);
    return null;
  }

  private static String repeatString(String s, int count)
  {
    return new String(new char[count]).replace("\0", s);
  }
//endregion

  public int getStepNumber()
  {
    return stepNumber;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.dialog_fragment_program_custom_light_grid, null);

    Bundle args = getArguments();
    // Must run before the setEnabled(editable) calls below, because it is what loads editable;
    // otherwise the field's default false would disable every master button.
    setArgumentsPostCreate(args);

    Button dismiss = view.findViewById(R.id.button_close);
        dismiss.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            getDialog().dismiss();
          }
        });

    Button allDimmable = view.findViewById(R.id.button_all_dimmable);
    allDimmable.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Each master button builds arguments from its label and two integer codes, then attaches
        // a fresh DialogListener whose updatedArgs applies the chosen value to the whole step.
        Bundle args = ProgramCustomAddParameterDialogFragment.makeMasterParameterArgs(R.string.program_light_grid_dialog_all_dimmable, 1, 3);

        ProgramCustomAddParameterDialogFragment dialogFragment = ProgramCustomAddParameterDialogFragment.newInstance(args);
        DialogListener listener = new DialogListener();
        dialogFragment.setListener(listener);
        // Each master dialog uses its own tag, so the three can be told apart in the fragment
        // manager.
        dialogFragment.show(getFragmentManager(), "editMasterDimmableDialog");
      }
    });
    allDimmable.setEnabled(editable);

    Button allLights = view.findViewById(R.id.button_all_lights_on_off);
    allLights.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        Bundle args = ProgramCustomAddParameterDialogFragment.makeMasterParameterArgs(R.string.program_light_grid_dialog_all_lights_on_off, 2, 2);
        ProgramCustomAddParameterDialogFragment dialogFragment = ProgramCustomAddParameterDialogFragment.newInstance(args);
        DialogListener listener = new DialogListener();
        dialogFragment.setListener(listener);
        dialogFragment.show(getFragmentManager(), "editMasterLightOnOffDialog");
      }
    });
    allLights.setEnabled(editable);

    Button allEvents = view.findViewById(R.id.button_all_events_on_off);
    allEvents.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        Bundle args = ProgramCustomAddParameterDialogFragment.makeMasterParameterArgs(R.string.program_light_grid_dialog_all_events_on_off, 2, 1);
        ProgramCustomAddParameterDialogFragment dialogFragment = ProgramCustomAddParameterDialogFragment.newInstance(args);
        DialogListener listener = new DialogListener();
        dialogFragment.setListener(listener);
        dialogFragment.show(getFragmentManager(), "editMasterEventOnOffDialog");
      }
    });
    allEvents.setEnabled(editable);

    //region Remove category buttons if in LightsStatus mode************************************
    getDialog().setTitle("Choose Light");
    if(viewModel == null)
    {
      allDimmable.setVisibility(View.GONE);
      allLights.setVisibility(View.GONE);
      allEvents.setVisibility(View.GONE);

      // Overrides the default title set just above, falling back to "Value Grid" when KEY_TITLE is
      // absent.
      getDialog().setTitle(getArguments().getString(KEY_TITLE, "Value Grid"));
    }
    //endregion

    return view;
  }

  /**
   * Adds the child grid on the first call; later calls find it by tag and push the new arguments
   * into it, so there is only ever one grid. With null arguments nothing changes, and stepNumber
   * and editable keep their earlier values.
   */
  public void  setArgumentsPostCreate(Bundle arguments)
  {
    if(arguments != null)
    {
      FragmentManager fm = getChildFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();

      // This writes into the caller's Bundle itself, so the flag also stays in the dialog's
      // arguments or in the view model's Bundle.
      arguments.putBoolean("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.onlyRows", true);

      ProgramStepFragment c = (ProgramStepFragment) fm.findFragmentByTag("lightGrid");
      if(c == null)
      {
        c = new ProgramStepFragment();
        transaction.add(R.id.layout_step_holder, c, "lightGrid");
        // Arguments are set before commit, so they are in place when the transaction later
        // attaches the fragment.
        c.setArguments(arguments);
      }
      else
      {
        c.setArgumentsPostCreate(arguments);
      }

      // Gives 0 when the step-number key is missing.
      stepNumber = arguments.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber");
      editable = arguments.getBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable", true);

      transaction.commit();
    }
  }

  /**
   * Forwards changes to the parent fragment only if it implements the listener; otherwise the
   * change is dropped.
   */
  @Override
  public void parameterChanged(Bundle args)
  {
    Fragment parent = getParentFragment();
    if(parent instanceof ProgramStepParameterFragment.OnParameterChangeListener)
    {
      ((ProgramStepParameterFragment.OnParameterChangeListener)parent).parameterChanged(args);
    }
  }

  private class DialogListener implements ProgramCustomAddParameterDialogFragment.ParameterEditListener
  {
    @Override
    public void updatedArgs(Bundle args)
    {
      Bundle mainArgs = getArguments();
      // Reads the step number from the current arguments under the same key setArgumentsPostCreate
      // uses, rather than from the field.
      int stepNumber = mainArgs.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber");

      // The dimming value is checked first, so a result holding both keys is treated as a dimmable
      // change.
      if(args.containsKey("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue"))
      {
        double value = args.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue");
        viewModel.setAllDimmableParameters(stepNumber, value);
      }
      else if(args.containsKey("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff"))
      {
        boolean onOff = args.getBoolean("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff", false);
        // The output type comes from the returned Bundle and is 0 if that key is absent.
        int type = args.getInt(KEY_OUTPUT_TYPE);
        viewModel.setAllOnOffParameters(stepNumber, onOff, type);
      }
      else
      {
        // A result with neither key causes no notification and no refresh.
        return;
      }

      //Tag the change as coming from a master control before notifying the parent
      mainArgs.putString(KEY_TAG, TAG_MASTER_CONTROL);
      // The dialog's own arguments are forwarded here, not the edit result.
      parameterChanged(mainArgs);

      // Reloads the grid with the step's new light parameters through the existing-child path of
      // setArgumentsPostCreate.
      setArgumentsPostCreate(viewModel.getLightsParametersForStep(stepNumber));
    }
  }
}
