/*
 * Drives the app the way a phone would and prints what each screen shows. It resolves the launcher
 * intent from the package manager and builds and sets up that activity. It lets background work
 * settle, then prints the content view tree and every dialog still showing. It then follows the
 * next activity the screen started, and stops when a screen started none. print walks the tree and
 * skips views that are not visible.
 */
package th.nw.MuayTHcomic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn -B test -Dtest=AppHost): plays the phone's part. Starts the manifest's
 * launcher activity, lets its time pass, starts each activity the app asks for, and prints what
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() throws Exception {
		// If the package declares no launcher activity this intent is null and the loop never
		// runs.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		while (intent != null) {
			// The class is loaded by the name held in the intent's component, and setup() takes it
			// through create, start and resume.
			Activity screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Gives network and image fetches about 1.5 seconds of looper time, so fetched content
			// is on screen before printing.
			Host.settle();
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// Dialogs that were shown and later dismissed are skipped.
				if (!dialog.isShowing()) continue;
				System.out.println("  -- dialog");
				print(dialog.getWindow().getDecorView(), "    ");
			}
			// This takes the intent off the queue; when the screen started nothing it is null and
			// the run ends.
			intent = shadowOf(screen).getNextStartedActivity();
		}
	}

	/**
	 * The order of the checks matters because ViewPager and AdapterView are ViewGroups too. The
	 * main_list rows must also be caught before the generic group branch, so each row prints as
	 * one line of texts rather than one line per text.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ViewPager) {
			System.out.println(indent + "[" + ((ViewPager) view).getAdapter().getCount() + " banner pages]");
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			// getView with a null convertView builds a fresh row for each item, so items not laid
			// out on screen still print.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				System.out.println(indent + "* " + Host.texts(list.getAdapter().getView(i, null, list)));
		} else if (view.getParent() instanceof View && ((View) view.getParent()).getId() == R.id.main_list) {
			System.out.println(indent + "* " + Host.texts(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		} else if (view instanceof android.widget.TextView) {
			CharSequence text = ((android.widget.TextView) view).getText();
			if (text.length() > 0) System.out.println(indent + text);
		}
	}
}
