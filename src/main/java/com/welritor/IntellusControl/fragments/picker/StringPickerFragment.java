/*
 * Edits one text value in an EditText and brackets each edit with begin, end or cancel calls
 * inherited from the value-change base class. A single Picker instance receives touch, focus,
 * editor-action and pre-IME key events. Releasing a touch starts an edit and remembers the old
 * text. Losing focus, the Done action or a hidden keyboard ends the edit, while the back key
 * restores the old text and cancels. Arguments from makeArgs set the label, the initial text, an
 * optional length limit and an optional key listener once the view exists.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.utilities.KeyboardUtility;
import com.welritor.IntellusControl.views.PercivalEditText;

public class StringPickerFragment extends BaseValueChangeFragment implements
		KeyboardUtility.OnHideKeyboardListener {
	public static final String KEY_MAIN_LABEL = "com.welritor.IntellusControl.fragments.picker.StringPicker.mainLabel";
	public static final String KEY_VALUE = "com.welritor.IntellusControl.fragments.picker.StringPicker.value";
	public static final String KEY_KEY_LISTENER = "com.welritor.IntellusControl.fragments.picker.StringPicker.keyListener";
	public static final String KEY_MAX_LENGTH = "com.welritor.IntellusControl.fragments.picker.StringPicker.maxLength";
	private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.picker.StringPicker.";

	private TextView mainLabel;
	private PercivalEditText valueEditText;
	private String previousValue;
	/**
	 * True between the start of an edit and its end or cancel.
	 */
	private boolean editing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// specify that we want to be notified when the keyboard is hidden
		KeyboardUtility.registerListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base view returned here is discarded; only the inflated string-picker layout is
		// shown.
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_string_picker, container,
				false);
		this.mainLabel = (TextView) v.findViewById(R.id.param_label);
		this.valueEditText = (PercivalEditText) v.findViewById(R.id.param_string);

		Picker picker = new Picker();

		this.valueEditText.setOnKeyPreImeListener(picker);
		this.valueEditText.setOnEditorActionListener(picker);
		this.valueEditText.setOnFocusChangeListener(picker);
		this.valueEditText.setOnTouchListener(picker);

		// Arguments are applied after the fields above are bound, since setArgumentsPostCreate
		// writes to both views.
		setArgumentsPostCreate(getArguments());

		return v;
	}

	public void setArgumentsPostCreate(Bundle args) {
		if (args != null) {
			String label = args.getString(KEY_MAIN_LABEL);
			if (label != null) {
				mainLabel.setText(label);
			}
			setValue(args.getString(KEY_VALUE));
			// The value is -1 when makeArgs was called without a length, which means no limit. A
			// limit replaces any filters the view already had, and 0 blocks all typing.
			int maxLength = args.getInt(KEY_MAX_LENGTH, -1);
			if (maxLength >= 0) {
				valueEditText.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(maxLength)
				});
			}
		    // The parcelable must implement KeyListener, or the cast throws ClassCastException.
		    Parcelable keyListener = args.getParcelable(KEY_KEY_LISTENER);
			if (keyListener != null) {
				valueEditText.setKeyListener((KeyListener) keyListener);
			}
		}
	}

	public void setValue(String value) {
		// Null is ignored, so the current text stays; this also covers a cancel that arrives
		// before any previousValue was cached.
		if (value != null) {
			this.valueEditText.setText(value);
		}
	}

	public String getValue() {
		String value = null;
		if (this.valueEditText != null) {
			// Returns null until onCreateView has bound the field.
			value = this.valueEditText.getText().toString();
		}
		return value;
	}

	/**
	 * Reached from focus loss, the Done action and the keyboard-hidden callback, and it calls
	 * endValueChanged without checking the editing flag.
	 */
	protected void editingDone() {
		editing = false;
		// signal that we are done with the value change
		endValueChanged();

		// hide the cursor
		valueEditText.setCursorVisible(false);
	}

	protected class Picker implements TextView.OnEditorActionListener,
			View.OnFocusChangeListener, View.OnTouchListener,
			PercivalEditText.OnKeyPreImeListener {

		@Override
		public void onKeyPreIme(int keyCode, KeyEvent event) {
			// we only care about the back key (which is the one that hides the
			// keyboard)
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				setValue(previousValue);
				editing = false;
				cancelValueChanged();
			}
		};

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the release of a touch starts an edit, and the editing flag stops later taps
			// from re-caching previousValue in the middle of an edit.
			if (event.getAction() == MotionEvent.ACTION_UP && !editing) {
				editing = true;
				// cache the current value
				previousValue = getValue();
				beginValueChanged();
				// show the cursor for editing
				valueEditText.setCursorVisible(true);
				valueEditText.selectAll();
			}
			// Returning false lets the EditText handle the touch as well, so it still takes focus.
			return false;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// we just lost focus
			if (!hasFocus) {
				editingDone();
			}
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// editing finished, apply the value
				editingDone();
			}
			// Returning false leaves the default handling of the action in place.
			return false;
		}
	}

	@Override
	public void keyboardHidden() {
		editingDone();
	}

	public static Bundle makeArgs(String mainLabel, String value,
			Parcelable keyListener) {
		Bundle args = new Bundle();
		args.putString(KEY_MAIN_LABEL, mainLabel);
		args.putString(KEY_VALUE, value);
		args.putParcelable(KEY_KEY_LISTENER, keyListener);
		return args;
	}
	
	/**
	 * Only this overload stores a length limit.
	 */
	public static Bundle makeArgs(String mainLabel, String value,
			Parcelable keyListener, int maxLength) {
		Bundle args = makeArgs(mainLabel, value, keyListener);
		args.putInt(KEY_MAX_LENGTH, maxLength);
		return args;
	}
}
