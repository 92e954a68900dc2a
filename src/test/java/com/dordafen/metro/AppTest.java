package com.dordafen.metro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dordafen.billing.RemoveAdsBilling;
import com.dordafen.stubserver.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Shared start of the job tests: the stub server behind {@code metro.server}, the app started from its
 * launcher intent, and small helpers to let the main looper and background loads run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
	static StubServer server;
	ActivityController<? extends Activity> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port. The app reads the server address from metro.server.
		server = StubServer.start(0);
		System.setProperty("metro.server", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("metro.server");
	}

	@After
	public void close() {
		// A test may point metro.server elsewhere, so it is set back for the next test.
		System.setProperty("metro.server", server.getBaseUrl());
		RemoveAdsBilling.setPaidForTest(false);
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Starts the launcher activity the way Android does, in the city's own language. */
	MainIntroActivity launch() throws Exception {
		return launch("de");
	}

	MainIntroActivity launch(String language) throws Exception {
		// commit, not apply, so the language is stored before the launcher activity reads it.
		MyApplication.prefs.edit().putString("lang", language).commit();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(launcher.packageName, launcher.name);
		controller = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), intent).setup();
		idle();
		return (MainIntroActivity) controller.get();
	}

	/** The address of a port on this machine that nothing listens on, so fetches from it fail. */
	static String closedServer() throws IOException {
		// The socket closes on return, so connections to this port are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Lets background work (network, filters) finish: idles the main looper until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds: about 5 s of wall time and 10 s of looper time. The assertion then
		// fails with the given message.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(what, condition.getAsBoolean());
	}

	static void post(String event) {
		EventBus.getDefault().post(new MessageEvent(event));
		idle();
	}

	Activity activity() {
		return controller.get();
	}

	MainTabsFragment tabs() {
		return (MainTabsFragment) ((MainIntroActivity) activity()).getSupportFragmentManager().findFragmentById(R.id.main_tabs_fragment);
	}

	/** Selects a bottom navigation item and returns the page fragment of the given class. */
	<T extends Fragment> T openTab(int navItem, Class<T> page) {
		BottomNavigationView nav = activity().findViewById(R.id.bottomNav);
		nav.setSelectedItemId(navItem);
		idle();
		return page(page);
	}

	<T extends Fragment> T page(Class<T> page) {
		for (Fragment f : tabs().getChildFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return page.cast(f);
			}
		}
		throw new AssertionError("no page " + page.getSimpleName());
	}

	static void click(View root, int id) {
		View view = root.findViewById(id);
		// performClick returns false when the view has no click listener.
		assertTrue("clickable " + view, view.performClick());
		idle();
	}
}
