/*
 * Base class for fragments that tell their hosting activity about value edits through begin, end
 * and cancel callbacks. On attach the activity becomes the listener if it implements the
 * interface. Events go out only while the fragment is resumed and reporting is on, and KEY_REPORT
 * in the arguments resets reporting at each resume.
 */
package com.welritor.IntellusControl.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

public abstract class BaseValueChangeFragment extends Fragment
{
  /**
   * True only between onResume and onPause, so changes made while views are being filled before
   * resume are not reported.
   */
  private boolean actOnValueChanged = false;

  public static final String KEY_REPORT = "com.welritor.IntellusControl.fragments.baseValueChangeFragment";
  private OnValueChangedListener valueListener;
  protected boolean reportToListener = true;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      valueListener = (OnValueChangedListener) activity;
    }
    catch (ClassCastException e)
    {
      // An activity without the interface leaves the listener null, which turns every callback
      // below into a no-op.
      Log.i("BaseValueChangeFragment", activity.toString() + "does not implement OnValueChangedListener");
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    actOnValueChanged = true;

    Bundle args = getArguments();
    if(args != null)
    {
      // Runs at every resume, so a value given to setReportToListener earlier is replaced by the
      // argument or by true.
      reportToListener = args.getBoolean(KEY_REPORT, true);
    }
    else
    {
      reportToListener = true;
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    actOnValueChanged = false;
  }

  public void setReportToListener(boolean reportToListener)
  {
    this.reportToListener = reportToListener;
  }

  protected void beginValueChanged()
  {
    if (valueListener != null && actOnValueChanged && reportToListener)
    {
      valueListener.onBeginValueChanged();
    }
  }

  protected void endValueChanged()
  {
    if (valueListener != null && actOnValueChanged && reportToListener)
    {
      valueListener.onEndValueChanged();
    }
  }

  protected void cancelValueChanged()
  {
    if (valueListener != null && actOnValueChanged && reportToListener)
    {
      valueListener.onCancelValueChanged();
    }
  }

  /**
   * A one-shot change is sent as begin followed right away by end.
   */
  protected void valueChanged()
  {
    beginValueChanged();
    endValueChanged();
  }

  public interface OnValueChangedListener
  {
    void onBeginValueChanged();

    void onEndValueChanged();

    void onCancelValueChanged();
  }
}
