/*
 * Runs the app once under Robolectric against a throwaway stub server and saves a picture of its
 * first screen. main starts the server, publishes its address, runs the nested Start test through
 * JUnit and exits with the result. Start resolves the launcher activity from the manifest, lets it
 * settle for about a second, then draws the window into a bitmap and writes it as PNG.
 */
package com.dordafen.metro;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.dordafen.stubserver.StubServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, with Robolectric as the host and the stub server behind
 * {@code metro.server}, and writes the first screen to a PNG ({@code metro.screen}, default target/screen.png).
 * Run: {@code mvn -o -q test-compile exec:exec@start}
 */
public class AppLauncher {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick any free port, so parallel runs don't clash.
		StubServer server = StubServer.start(0);
		// Set before the run so the app sees the stub server's address from its very first
		// request.
		System.setProperty("metro.server", server.getBaseUrl());
		Result result;
		try {
			result = new JUnitCore().run(Start.class);
		} finally {
			// In finally so the server stops even if the JUnit run throws.
			server.stop();
		}
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit status 0 on success and 1 otherwise, so a caller can tell a failed start from a
		// good one.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics make draw produce real pixels; the qualifiers fix a 360x640 dp screen at
	 * xhdpi, twice the dp, so the PNG is 720x1280 px.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Start {

		@Test
		public void start() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			// Asks the package manager for the MAIN/LAUNCHER activity, so the picture always shows
			// whatever activity the manifest launches.
			ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
			intent.setClassName(launcher.packageName, launcher.name);
			Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), intent)
					.setup().get();
			// Ten rounds of 100 ms real sleep and 100 ms of looper time give background threads
			// and posted main-thread work about one second each.
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			View decor = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File(System.getProperty("metro.screen", "target/screen.png"));
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(png.getAbsolutePath());
		}
	}
}
