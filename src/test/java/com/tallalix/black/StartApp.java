/*
 * Starts the app the way a home screen tap does and prints which screen ends up in front. The GO
 * launchers are installed first, using the comma-separated package names in the "launchers" system
 * property. The launch activity may hand off to ViewPageActivity or show a dialog. Whichever of
 * these happened decides the printed line, checked in that order, and otherwise the launch
 * activity's own name is printed.
 */
package com.tallalix.black;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: the README's start command. Starts the manifest's launcher activity as the home
 * screen does, with the GO launchers named by -Dlaunchers installed, and prints what is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String pkg : System.getProperty("launchers", "").split(",")) {
			// An empty property, or stray commas, yields empty names, which are skipped.
			if (pkg.length() > 0) {
				TestSupport.installLauncher(pkg, pkg, true, 200, null);
			}
		}
		// Resolves the manifest's MAIN/LAUNCHER activity of this package, the same entry point the
		// home screen uses.
		Intent icon = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> entry = Class.forName(icon.getComponent().getClassName()).asSubclass(Activity.class);
		Robolectric.buildActivity(entry, icon).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String front;
		// A hand-off to the preview pages is checked first. That activity is then built from the
		// intent it was given, so that its page and point counts can be reported.
		if (next != null && ViewPageActivity.class.getName().equals(next.getComponent().getClassName())) {
			Activity pages = Robolectric.buildActivity(ViewPageActivity.class, next).setup().get();
			front = "ViewPageActivity, the theme preview pages: "
					+ ((ViewPager) pages.findViewById(R.id.viewpager)).getAdapter().getCount() + " pages, "
					+ ((ViewGroup) pages.findViewById(R.id.point_layout)).getChildCount() + " points";
		} else if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shown = shadowOf(dialog);
			front = "dialog \"" + shown.getTitle() + "\": "
					+ (shown.getMessage() != null && shown.getMessage().length() > 0 ? shown.getMessage()
							: Arrays.toString(shown.getItems()));
		} else {
			front = entry.getSimpleName();
		}
		System.out.println("In front: " + front);
		// gives the activation record time to reach the statistics stand-in
		Thread.sleep(1000);
	}
}
