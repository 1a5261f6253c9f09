/*
 * Displays one light's number and accumulated hours with a reset button. The button sets the hours
 * to 0, marks the reset flag and notifies the activity through valueChanged; the host then reads
 * getHours and isReset. Values load from the arguments first and then from the saved state, which
 * uses the same keys as makeArgs.
 */
package com.welritor.IntellusControl.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welritor.IntellusControl.R;

public class LightLifetimeResetFragment extends BaseValueChangeFragment
{
  private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.";
  public static final String KEY_LABEL = KEY_PREFIX + "label";
  public static final String KEY_HOURS = KEY_PREFIX + "hours";
  private int lightNumber;
  private TextView labelView;
  private TextView hoursView;
  private Button resetButton;
  private int hours;
  /**
   * Set only by the reset button; cleared after the view is built and whenever hours are reloaded.
   */
  private boolean reset;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_light_lifetime, container, false);

    resetButton = view.findViewById(R.id.button_reset);
    labelView = view.findViewById(R.id.param_label);
    hoursView = view.findViewById(R.id.param_hours);

    resetButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The hours and flag are updated before valueChanged, so the listener already sees hours 0
        // and isReset true.
        updateHours(0);
        setReset();

        valueChanged();
      }
    });

    update(getArguments()); //Pick up the fragment arguments
    // Saved state uses the same keys and is applied second, so it overrides the arguments when the
    // fragment is restored.
    update(savedInstanceState); //Then pick up the saved state if this is restoring
    // Any pending reset is dropped each time the view is built, even when no hours key was loaded.
    clearReset();

    return view;
  }

  public int getHours()
  {
    return hours;
  }

  public boolean isReset()
  {
    return reset;
  }

  public void setReset()
  {
    this.reset = true;
  }

  public void clearReset()
  {
    this.reset = false;
  }

  public void update(Bundle args)
  {
    if(args != null)
    {
      // Integer.MIN_VALUE stands for "key absent", so a stored value equal to it is ignored.
      int value = args.getInt(KEY_LABEL, Integer.MIN_VALUE);
      if(value != Integer.MIN_VALUE)
      {
        updateLightNumber(value);
      }

      value = args.getInt(KEY_HOURS, Integer.MIN_VALUE);
      if(value != Integer.MIN_VALUE)
      {
        updateHours(value);
        clearReset(); // hours reloaded from the controller drop a reset that was not saved
      }
    }
  }

  private void updateHours(int hours)
  {
    this.hours = hours;
    hoursView.setText(String.valueOf(hours));
  }

  private void updateLightNumber(int lightNumber)
  {
    this.lightNumber = lightNumber;
    // For example, light 3 shows as "Light 3".
    labelView.setText("Light " + lightNumber);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Only the light number and hours are saved; the reset flag is not, which matches clearReset
    // running on recreation.
    fillBundle(outState, lightNumber, hours);
  }

  private static void fillBundle(Bundle args, int lightNumber, int hours)
  {
    args.putInt(KEY_LABEL, lightNumber);
    args.putInt(KEY_HOURS, hours);
  }

  /**
   * For example, makeArgs(2, 1500) yields a Bundle with KEY_LABEL 2 and KEY_HOURS 1500, which
   * update then shows as "Light 2" and "1500".
   */
  public static Bundle makeArgs(int lightNumber, int hours)
  {
    Bundle bundle = new Bundle();
    fillBundle(bundle, lightNumber, hours);
    return bundle;
  }
}
