/*
 * Shadow of AbsSpinner whose setSelection calls straight through to the framework's own method, so
 * the selection is reported only from the next layout, as on a device.
 */
package com.welritor.IntellusControl;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner as on a device: setSelection reports the selection once, from the next layout.
 * Robolectric's own shadow reports it at once as well, so a selection set by code comes twice and
 * the second looks like the user's.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends ShadowAbsSpinner {
	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		// The @Direct reflector invokes the real method rather than this shadow, which avoids
		// recursing back into it.
		reflector(AbsSpinnerReflector.class, spinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface AbsSpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
