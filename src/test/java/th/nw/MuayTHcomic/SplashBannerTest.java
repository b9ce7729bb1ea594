/*
 * Robolectric tests that start the comic app's activities and check the cross-promotion banner
 * dialogs against the banner server. Each test starts an activity through Host, waits for the
 * dialog that holds the banner image, clicks one of its views and then asserts on the dialog, the
 * activity and the next started intent. Server hit counters are read before and after each action,
 * so a test checks that a count rose rather than its absolute value. Before each test, reset
 * clears the fetch queue and closes any dialog left open.
 */
package th.nw.MuayTHcomic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.torsavia.splashbanner2.AppDownloadAsync;
import com.valvinor.chudlibs.Information;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashBannerTest {
	/**
	 * Runs before each test so that queued fetches and a dialog left open by an earlier test do
	 * not carry over.
	 */
	@Before
	public void reset() {
		com.valvinor.datahandler.FetchQueue.getInstance().cleanUp();
		Information.close_dialog();
	}

	/** A hit counter of the banner server (0 when it has none yet). */
	static int hits(String key) {
		try {
			// The trailing space stops "stat/101" from matching "stat/1010"; the line "stat/101 3"
			// gives 3.
			for (String line : Host.server("https://banners.example/banners/stats").split("\n"))
				if (line.startsWith(key + " ")) return Integer.parseInt(line.substring(key.length() + 1));
			return 0;
		} catch (Exception e) {
			// A failed fetch or parse fails the test instead of reading as 0.
			throw new AssertionError(e);
		}
	}

	static Dialog banner(Activity a) {
		// The dialog must also contain banner_iv, so another dialog that Information shows first
		// does not count as the banner.
		Host.waitFor(() -> Information.getInstanceDialog(a) != null && Information.getInstanceDialog(a).isShowing()
				&& Information.getInstanceDialog(a).findViewById(R.id.banner_iv) != null);
		return Information.getInstanceDialog(a);
	}

	@Test
	public void startUpBannerImageOpensPageAndCountsHit() {
		int before = hits("stat/101");
		FeaturedActivity home = Host.start(FeaturedActivity.class);
		Dialog d = banner(home);
		d.findViewById(R.id.banner_iv).performClick();
		assertFalse(d.isShowing());
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://www.publisher.example/promo/101", i.getDataString());
		// The hit may arrive after the click, so it is polled.
		Host.waitFor(() -> hits("stat/101") > before);
	}

	@Test
	public void startUpBannerShowsOnFirstStartOnlyAndCloseKeepsHome() {
		FeaturedActivity home = Host.start(FeaturedActivity.class);
		Dialog d = banner(home);
		d.findViewById(R.id.banner_btn_close).performClick();
		assertFalse(d.isShowing());
		assertFalse(home.isFinishing());
		FeaturedActivity again = Host.start(FeaturedActivity.class);
		LinearLayout list = (LinearLayout) again.findViewById(R.id.main_list);
		// Filling the list and settling gives a second banner the chance to appear before the
		// assertions below.
		Host.waitFor(() -> list.getChildCount() > 0);
		Host.settle();
		assertSame(d, Information.getInstanceDialog(again)); // no new banner dialog
		assertFalse(d.isShowing());
	}

	@Test
	public void downloadButtonSavesFileAndAsksToInstall() {
		int before = hits("download_stat/101");
		FeaturedActivity home = Host.start(FeaturedActivity.class);
		Dialog d = banner(home);
		View dl = d.findViewById(R.id.banner_btn_download);
		assertEquals(View.VISIBLE, dl.getVisibility());
		dl.performClick();
		assertFalse(d.isShowing());
		// The install request is started only once the download is done, so it is polled.
		Host.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals(home.getFileStreamPath("app.apk").getPath(), i.getData().getPath());
		assertTrue(home.getFileStreamPath("app.apk").length() > 0);
		// This is not polled, so the count must already have risen by the time the install intent
		// exists.
		assertTrue(hits("download_stat/101") > before);

		// a download whose server does not answer ends in an alert, not a crash
		new AppDownloadAsync(home).execute("https://banners.example:1/banners/download/101/app.apk");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Attention".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	@Test
	public void exitBannerAfterBackOnMemberTabClosesActivity() {
		int before = hits("shown/28/2");
		MemberActivity member = Host.start(MemberActivity.class);
		// Down and up make one full back press; it must open a dialog instead of finishing.
		member.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		member.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(member.isFinishing());
		// btn_01 on the dialog opened by back leads on to the exit banner.
		Information.getInstanceDialog(member).findViewById(R.id.btn_01).performClick();
		Dialog d = banner(member);
		assertTrue(hits("shown/28/2") > before);
		assertFalse(member.isFinishing());
		d.findViewById(R.id.banner_btn_close).performClick();
		assertFalse(d.isShowing());
		// Closing the exit banner, unlike the start-up one, finishes the activity.
		assertTrue(member.isFinishing());
		assertTrue(Information.getStartApp(member));
	}
}
