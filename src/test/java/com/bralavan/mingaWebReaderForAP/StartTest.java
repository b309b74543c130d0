/*
 * Robolectric test of app start as the launcher runs it. It starts stubs.BookService and checks
 * that the database file and books folder exist. It then launches whatever activity the launch
 * intent names and expects that splash to hand over to LocalBookStoreActivity after a delay and
 * finish. It builds the shelf from that intent, gathers its visible text, and checks the title and
 * both menu items. Last, it checks that the splash opened from "about" is still open after the
 * same wait.
 */
package com.bralavan.mingaWebReaderForAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavan.mwr.localbookstore.LocalBookStoreActivity;
import com.bralavan.mwr.publicutils.GlobalData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The way the app starts: the launcher that the manifest names, with its Application,
 * waits out the splash and reaches the shelf. Run alone it is the start command: it prints the
 * screen it reached and the text it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenShelf() throws Exception {
		stubs.BookService.start();
		GlobalData app = (GlobalData) RuntimeEnvironment.getApplication();
		// Both are checked before any activity is built, so they must exist before any screen has
		// run.
		assertTrue(new File(app.getBaseDir(), "mwr.db").exists());
		assertTrue(new File(app.getBooksDir()).isDirectory());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent, not from a name in the test, so the test follows
		// whatever the manifest declares.
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		assertTrue(splash instanceof SplashShow);
		assertNotNull(splash.findViewById(android.R.id.content));

		// The sleep lets real time pass, and idling the main looper then runs whatever was posted
		// to it meanwhile. The handover must happen within these 2.3 s.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LocalBookStoreActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The shelf is built from the very intent the splash started, so it sees the same extras.
		Activity shelf = Robolectric.buildActivity(LocalBookStoreActivity.class, next).setup().get();
		StringBuilder shown = new StringBuilder();
		collectText(shelf.getWindow().getDecorView(), shown);
		System.out.println("Screen reached: " + shelf.getClass().getSimpleName() + "\nIt shows:" + shown);
		assertTrue(shown.toString().contains(app.getString(R.string.localbookstore_title_text)));

		// the shelf's menu: "about" shows the splash, which then stays
		RoboMenu menu = new RoboMenu(shelf);
		// onCreateOptionsMenu fills the RoboMenu directly, so the titles can be read with no
		// window menu.
		shelf.onCreateOptionsMenu(menu);
		assertEquals(app.getString(R.string.login_about), menu.findItem(R.id.menu_about).getTitle());
		assertEquals(app.getString(R.string.login_exit), menu.findItem(R.id.menu_exit).getTitle());
		shadowOf(shelf).clickMenuItem(R.id.menu_about);
		Intent about = shadowOf(shelf).getNextStartedActivity();
		Activity aboutSplash = Robolectric.buildActivity(SplashShow.class, about).setup().get();
		// Same wait as at start, but this splash was opened from the menu and must not finish by
		// itself.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(aboutSplash.isFinishing());
	}

	private static void collectText(View view, StringBuilder out) {
		// An invisible or gone view is skipped along with all its children, so only text a user
		// could see is collected.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), out);
	}
}
