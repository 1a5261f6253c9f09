/*
 * Shows one wallpaper image as a full-screen dialog and closes the dialog on the first touch that
 * reaches its touch handler.
 */
package com.welritor.IntellusControl.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.welritor.IntellusControl.R;

/**
 * A full screen picture over the login screen; a touch dismisses it.
 */
public class ScreensaverDialog extends Dialog {

	public ScreensaverDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// Window features have to be requested before setContentView; the full-screen theme
		// already has no title bar, and this keeps it that way.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView wallpaper = new ImageView(context);
		wallpaper.setImageResource(R.drawable.status_wallpaper);
		wallpaper.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setContentView(wallpaper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dismiss();
		// Returning true consumes the event, so the dismissing touch is not handed on.
		return true;
	}
}
