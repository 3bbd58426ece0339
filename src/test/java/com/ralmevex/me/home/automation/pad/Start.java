package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import gateway.GatewayServer;

/**
 * Starts the program as its host does: the gateway stand-in on a free port of this machine (entered
 * into the P2P device setting), then the activity the manifest names as launcher. Prints the texts of
 * the visible screen and saves a screenshot. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port.
		GatewayServer gateway = GatewayServer.start(0);
		System.out.println("Gateway stand-in: localhost:" + gateway.getPort());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Starts whatever activity the manifest names as launcher, so a change of launcher needs
		// no change here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		AppTestBase.pump(500);

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen of " + launcher.getSimpleName() + ":");
		for (String text : AppTestBase.texts(screen)) {
			System.out.println("  " + text);
		}
		// Needs a laid-out window: createBitmap rejects a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Set -Dscreenshot=path to write the file somewhere else.
		String file = System.getProperty("screenshot", "target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Closed only after compress has written the whole PNG.
		out.close();
		System.out.println("Screenshot: " + file);
		gateway.stop();
	}
}
