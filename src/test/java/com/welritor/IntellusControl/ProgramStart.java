package com.welritor.IntellusControl;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README): Robolectric hosts the app, a stand-in controller answers it.
 * From LaunchActivity through the connection and the login screen to the status screen; prints
 * the texts of the screen it ends on and writes its screenshot to target/start.png.
 * Run alone: it is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.startChamber("Stand-in chamber");
		try {
			host.launch();
			assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && host.top().findViewById(R.id.button_login).isEnabled(), 20000));
			System.out.println("Login screen: " + host.visibleTexts());
			((EditText) host.top().findViewById(R.id.textPassword)).setText("");
			host.top().findViewById(R.id.button_login).performClick();
			assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 20000));
			// A fixed two-second pause lets the status values arrive before the texts are printed
			// and the screen is drawn.
			host.waitFor(() -> false, 2000);
			System.out.println("Status screen: " + host.visibleTexts());
			View root = host.top().getWindow().getDecorView();
			// The bitmap takes the decor view's size. NATIVE graphics mode makes draw render real
			// pixels.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File file = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		} finally {
			host.stop();
		}
	}
}
