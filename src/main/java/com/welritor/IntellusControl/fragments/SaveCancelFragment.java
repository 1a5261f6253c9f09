/*
 * Shows Save and Cancel buttons and reports the pressed one to the hosting activity as a
 * CommitValue. The activity must implement OnCommitListener; attaching to any other activity
 * throws.
 */
package com.welritor.IntellusControl.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;

public class SaveCancelFragment extends Fragment implements View.OnClickListener
{
  private Button saveButton;
  private Button cancelButton;
  private OnCommitListener commitListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    // Inflated with container for layout params only; the fragment manager attaches the returned
    // layout view to container.
    View rootView = inflater.inflate(R.layout.fragment_save_cancel, container, false);

    saveButton = rootView.findViewById(R.id.save_button);
    // The fragment is the click listener for both buttons, and onClick tells them apart by view
    // id.
    saveButton.setOnClickListener(this);

    cancelButton = rootView.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(this);

    return rootView;
  }

  public interface OnCommitListener
  {
    void onCommit(CommitValue value);
  }

  public enum CommitValue
  {
    SAVE,
    CANCEL;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      commitListener = (OnCommitListener) activity;
    }
    catch (ClassCastException e)
    {
      // Unlike BaseValueChangeFragment, a missing listener fails at attach time instead of leaving
      // a null listener.
      throw new ClassCastException(activity.toString() + "must implement OnCommitListener");
    }
  }

  @Override
  public void onClick(View view)
  {
    // The two checks are independent, but a view id matches at most one of them, so each click
    // sends one value.
    if (view.getId() == R.id.save_button)
    {
      commitListener.onCommit(CommitValue.SAVE);
    }
    if (view.getId() == R.id.cancel_button)
    {
      commitListener.onCommit(CommitValue.CANCEL);
    }
  }
}
