/*
 * Shows a labelled password field with a PasswordFilter applied, plus a marker that is visible
 * only while the text equals the default password. An editing session begins when a touch is
 * released: the current text is saved as previousPassword, beginValueChanged is called and all the
 * text is selected. The Done action, loss of focus or the keyboard being hidden ends the session
 * through editingDone. That commits with endValueChanged when the text has at least four
 * characters, and otherwise restores the saved text and calls cancelValueChanged. The back key
 * also restores the saved text and cancels.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.utilities.KeyboardUtility;
import com.welritor.IntellusControl.utilities.KeyboardUtility.OnHideKeyboardListener;
import com.welritor.IntellusControl.utilities.PasswordFilter;
import com.welritor.IntellusControl.views.PercivalEditText;

public class PasswordPickerFragment extends BaseValueChangeFragment implements OnHideKeyboardListener {
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.picker.PasswordPicker.";
    public static final String KEY_MAIN_LABEL = KEY_PREFIX + "mainLabel";
    public static final String KEY_PASSWORD = KEY_PREFIX + "password";
    public static final String KEY_DEFAULT_PASSWORD = KEY_PREFIX + "defaultPassword";
    private PercivalEditText passwordEditText;
    private TextView mainLabel;
    private TextView defaultLabel;
    /**
     * Stays null until the arguments supply it, and while it is null the default marker never
     * shows.
     */
    private String defaultPassword;
    /**
     * Snapshot taken when a touch is released; it is the value restored when an edit is cancelled
     * or too short.
     */
    private String previousPassword;

    public PasswordPickerFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_password_picker, container, false);
        mainLabel = (TextView) view.findViewById(R.id.param_label);
        defaultLabel = (TextView) view.findViewById(R.id.defaul_label);
        passwordEditText = (PercivalEditText) view.findViewById(R.id.param_password);
        passwordEditText.setFilters(PasswordFilter.addPasswordFilter(passwordEditText.getFilters()));

        Picker picker = new Picker();

        passwordEditText.setOnKeyPreImeListener(picker);
        passwordEditText.setOnEditorActionListener(picker);
        passwordEditText.setOnFocusChangeListener(picker);
        passwordEditText.setOnTouchListener(picker);

        // Runs after the view lookups, because it writes into the label and the field.
        setArgumentsPostCreate(getArguments());

        return view;
    }

    public void setArgumentsPostCreate(Bundle arguments) {
        if (arguments != null) {
            String mainText = arguments.getString(KEY_MAIN_LABEL);
            if (mainText != null) {
                mainLabel.setText(mainText);
            }

            setPassword(arguments.getString(KEY_PASSWORD));

            String defaultText = arguments.getString(KEY_DEFAULT_PASSWORD);
            if (defaultText != null) {
                defaultPassword = defaultText;
            }

            // Recomputed only after both the password and the default have been applied, so the
            // comparison sees the final values.
            updateDefaultVisibility();
        }
    }

    /**
     * A null password is ignored, so restoring a previousPassword that was never captured leaves
     * the text unchanged.
     */
    private void setPassword(String password) {
        if (password != null) {
            passwordEditText.setText(password);
        }
    }

    public String getCurrentPassword() {
        // Returns null before the view is created.
        return passwordEditText != null ? passwordEditText.getText().toString() : null;
    }

    private void updateDefaultVisibility() {
        String value = passwordEditText.getText().toString();
        if (value != null && defaultPassword != null && value.equals(defaultPassword)) {
            defaultLabel.setVisibility(View.VISIBLE);
        } else {

            defaultLabel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the hiding of the keyboard reach keyboardHidden and so editingDone.
        KeyboardUtility.registerListener(this);
    }

    /**
     * Done, focus loss and keyboard hiding can all lead here, so a single edit may run the length
     * check and the end or cancel call more than once.
     */
    protected void editingDone() {
        if (passwordLengthCheck()) {
            endValueChanged();
        } else {
            cancelValueChanged();
        }

        updateDefaultVisibility();
        passwordEditText.setCursorVisible(false);
    }

    private boolean passwordLengthCheck() {
        // Only a lower bound is checked: "abc" (length 3) is reverted with a toast, while "abcd"
        // and longer values pass.
        if (getCurrentPassword().length() < 4) {
            setPassword(previousPassword);
            Toast.makeText(getActivity(), "Password is not 4 characters long. Reverting to previously known value", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void keyboardHidden() {
        editingDone();
    }

    protected class Picker implements TextView.OnEditorActionListener, OnFocusChangeListener, View.OnTouchListener, PercivalEditText.OnKeyPreImeListener {

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            // Only the back key is handled, and it restores the saved text and cancels without
            // updating the default marker.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                setPassword(previousPassword);
                cancelValueChanged();
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Acting only on ACTION_UP starts one session per tap. Returning false lets the field
            // still handle the touch itself, for cursor placement and the keyboard.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                previousPassword = getCurrentPassword();
                beginValueChanged();
                passwordEditText.selectAll();
            }
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) { //Lost Focus
                editingDone();
            }
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                editingDone();
            }

            // Returning false leaves the event unconsumed, so the platform's default Done handling
            // still runs after editingDone.
            return false;
        }

    }

    /**
     * Any of the three values may be null; a null password or default is then skipped by
     * setArgumentsPostCreate.
     */
    public static Bundle makeArgs(String labelValue, String passwordValue, String defaultPasswordValue) {
        Bundle args = new Bundle();
        args.putString(KEY_MAIN_LABEL, labelValue);
        args.putString(KEY_PASSWORD, passwordValue);
        args.putString(KEY_DEFAULT_PASSWORD, defaultPasswordValue);

        return args;
    }

}
