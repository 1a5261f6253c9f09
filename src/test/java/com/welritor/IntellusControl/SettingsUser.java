/*
 * Wraps a Host to act on a save/cancel settings screen the way a user would. It switches the view
 * pager to a tab by title, finds a picker row on the shown page by the text of its label, types
 * into the row or toggles it, and presses Save. Every action pumps the host afterwards so the work
 * it posts runs before the next step. Lookups wait for the row to appear before acting on it.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;

/** What a user does on a save/cancel settings screen: pick a tab, edit a labelled picker, Save. */
final class SettingsUser {
	private final Host host;

	SettingsUser(Host host) {
		this.host = host;
	}

	ViewPager pager() {
		return host.top().findViewById(R.id.save_cancel_view_pager);
	}

	/** The titles of the tabs shown. */
	String tabs() {
		PagerAdapter adapter = pager().getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Titles are joined with ", ", so two tabs read as "A, B".
			b.append(i == 0 ? "" : ", ").append(adapter.getPageTitle(i));
		}
		return b.toString();
	}

	void tab(String title) {
		PagerAdapter adapter = pager().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.contentEquals(adapter.getPageTitle(i))) {
				// Passing false skips the scroll animation, so the page changes at once.
				pager().setCurrentItem(i, false);
				host.pump();
				return;
			}
		}
		throw new AssertionError("no tab " + title + " in " + tabs());
	}

	/** The view of the page shown. */
	View page() {
		return ((SaveCancelPagerAdapter) pager().getAdapter()).getItem(pager().getCurrentItem()).getView();
	}

	/** The shown picker row whose label reads so on the page shown, or null. */
	View row(String label) {
		return page() == null ? null : row(page(), label);
	}

	/**
	 * Searches depth first and skips every view that is not shown, so a label on a hidden part of
	 * the page never matches; the row returned is the label's parent.
	 */
	private static View row(View v, String label) {
		if (!v.isShown()) {
			return null;
		}
		if (v.getId() == R.id.param_label && label.contentEquals(((TextView) v).getText())) {
			return (View) v.getParent();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = row(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	View waitForRow(String label) {
		assertTrue("no row " + label, host.waitFor(() -> row(label) != null, 10000));
		return row(label);
	}

	/** Touches the row's text field, types the text and ends with Done. */
	void type(String label, String text) {
		EditText field = Host.find(waitForRow(label), EditText.class);
		// An up event reaches the field before the text is set, so the screen sees a touch just as
		// it would from a tap.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.pump();
	}

	void toggle(String label) {
		Host.find(waitForRow(label), Switch.class).performClick();
		host.pump();
	}

	String text(String label) {
		return Host.find(waitForRow(label), EditText.class).getText().toString();
	}

	/** Waits until the stand-in controller holds the value written. */
	void saved(String tag, String value) {
		// The message is built before the wait begins, so on failure it shows the value held when
		// the wait started.
		assertTrue(tag + " is " + host.controller.get(tag), host.waitFor(() -> value.equals(host.controller.get(tag)), 20000));
	}

	/** A user's pause after Save, in which the screen rereads what it wrote. */
	void pause() {
		host.waitFor(() -> false, 1000);
	}

	void save() {
		View save = host.top().findViewById(R.id.save_button);
		assertTrue("Save not offered", save.isShown() && save.isEnabled());
		save.performClick();
		host.pump();
	}
}
