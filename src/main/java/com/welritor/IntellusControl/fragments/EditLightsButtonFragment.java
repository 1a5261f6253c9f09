/*
 * Shows one light's label, status text and icon from a Bundle. Tapping the icon sends the
 * fragment's arguments to the parent fragment as a parameter change. setArgumentsPostCreate
 * refreshes the views in place.
 */
package com.welritor.IntellusControl.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;

public class EditLightsButtonFragment extends BaseValueChangeFragment
{
  private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.picker.LightsPicker.";
  public static final String KEY_MAIN_LABEL = KEY_PREFIX + "mainLabel";

  private TextView mainLabel;
  private TextView statusLabel;
  private ImageView icon;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_edit_lights_button, container, false);
    mainLabel =  view.findViewById(R.id.param_label);
    statusLabel =  view.findViewById(R.id.param_status_label);
    icon = view.findViewById(R.id.param_icon);

    Bundle args = getArguments();
    // Must come after the findViewById calls, because it writes into those views.
    setArgumentsPostCreate(args);

    icon.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The arguments are read at click time; setArgumentsPostCreate only updates the views and
        // never replaces this Bundle.
        updateParent(getArguments());
      }
    });

    return view;
  }

  /**
   * Missing keys leave their view unchanged, so a partial Bundle updates only the fields it
   * carries. It needs the views from onCreateView to exist.
   */
  public void setArgumentsPostCreate(Bundle arguments)
  {
    if(arguments != null)
    {
      String text = arguments.getString(KEY_MAIN_LABEL);
      if(text != null)
      {
        mainLabel.setText(text);
      }

      text = arguments.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.stringValue");
      if(text != null)
      {
        statusLabel.setText(text);
      }

      //region Set the icon based on the step parameters of the view model
      int resId = arguments.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.icon", 0);
      // 0 is the default for a missing key and is never a valid Android resource id, so it means
      // "keep the current icon".
      if(resId != 0)
      {
        icon.setImageResource(resId);
      }
      //endregion
    }
  }

  /**
   * Only the main label is set; status text and icon must be added under their own keys.
   */
  public static Bundle makeArgs(String mainLabel)
  {
    Bundle args = new Bundle();
    args.putString(KEY_MAIN_LABEL, mainLabel);
    return args;
  }

  //region View Update Methods***********************************************************************
  protected void updateParent(Bundle args)
  {
    // With no parent fragment, or one that does not implement the listener, the tap is ignored.
    Fragment parentFragment = getParentFragment();
    if(parentFragment instanceof ProgramStepParameterFragment.OnParameterChangeListener)
    {
      ((ProgramStepParameterFragment.OnParameterChangeListener)parentFragment).parameterChanged(args);
    }
  }
  //endregion
}
