/*
 * Checks the book details screen against the stub server: title, issue, star images, buy button
 * image, screenshot viewer, the load flow with a device account, a failed download, the sign-in
 * notices and the payment page. The helpers open a details screen and wait for it to load, read
 * the resource a drawable came from, pull an element's text out of server XML, and query the
 * server directly. The shared fetch queue is cleared before each test.
 */
package th.nw.MuayTHcomic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavia.data.PathData;
import com.torsavia.datahandler.SexyAlbumDownloadAsync;
import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;
import com.valvinor.datahandler.DrawableManager;
import com.valvinor.datahandler.FetchQueue;

import java.io.File;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
	/**
	 * Base of the stub server's API; the tests append a call name and its path parameters.
	 */
	static final String API = "https://comics.example/comic_api/index.php/api/api/";

	@Before
	public void reset() {
		// FetchQueue is reached through a static instance, so it is cleared here so that work
		// queued by an earlier test does not carry over.
		FetchQueue.getInstance().cleanUp();
	}

	static DescriptionActivity details(String id) {
		DescriptionActivity d = Host.start(DescriptionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DescriptionActivity.class).putExtra(DescriptionActivity.KEY_BOOKID, id));
		View buy = d.findViewById(R.id.des_btn_buy);
		// The tests take an attached click listener on the buy button as the sign that the book's
		// details have arrived.
		Host.waitFor(() -> buy.hasOnClickListeners());
		return d;
	}

	static int res(View v) {
		// Gives the resource id the ImageView's drawable was created from; any view that is not an
		// ImageView fails the cast.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static String tag(String xml, String name) {
		// Text from the first opening tag up to the next '<'. For example,
		// "<r><rating>3.5</rating></r>" with "rating" splits to "3.5</rating></r>" and then to
		// "3.5". A missing tag throws ArrayIndexOutOfBoundsException.
		return xml.split("<" + name + ">")[1].split("<")[0];
	}

	static boolean serverHas(String url, String text) {
		try {
			return Host.server(url).contains(text);
		} catch (Exception e) {
			// Wraps the checked exception so the helper can be used inside BooleanSupplier
			// lambdas.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void homeRowOpensDetailsWithStarsBuyButtonAndScreenshots() throws Exception {
		FeaturedActivity home = Host.start(FeaturedActivity.class);
		LinearLayout list = (LinearLayout) home.findViewById(R.id.main_list);
		Host.waitFor(() -> list.getChildCount() > 1);
		list.getChildAt(1).performClick(); // featured 1, 4, ...: book 4
		DescriptionActivity d = Host.follow(home, DescriptionActivity.class);
		View buy = d.findViewById(R.id.des_btn_buy);
		Host.waitFor(() -> buy.hasOnClickListeners());
		assertEquals("Temple Guardians", ((TextView) d.findViewById(R.id.des_txt_title)).getText().toString());
		assertEquals("Issue 1", ((TextView) d.findViewById(R.id.des_txt_info)).getText().toString());
		assertEquals(R.drawable.btn_item_load, res(buy));
		String detail = Host.server(API + "bookdetail_by_id/id/4");
		float rating = Float.parseFloat(tag(detail, "rating"));
		int[] stars = { R.id.des_star_01, R.id.des_star_02, R.id.des_star_03, R.id.des_star_04, R.id.des_star_05 };
		// Star i is lit when rating >= i + 0.5. For example, a rating of 3.5 passes 0.5, 1.5, 2.5
		// and 3.5, so stars 0 to 3 are lit and star 4 is not.
		for (int i = 0; i < 5; i++)
			assertEquals(rating >= i + 0.5f ? R.drawable.star_a : R.drawable.star_n, res(d.findViewById(stars[i])));
		int[] shots = { R.id.des_iv_screenshot1, R.id.des_iv_screenshot2, R.id.des_iv_screenshot3 };
		for (int i = 0; i < 3; i++) {
			// Each tap must start ScreenShotActivity at page i, with a URL array whose i-th entry
			// is that screenshot's file.
			d.findViewById(shots[i]).performClick();
			Intent intent = shadowOf(d).getNextStartedActivity();
			assertEquals(ScreenShotActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(i, intent.getIntExtra(ScreenShotActivity.KEY_PAGE, -1));
			assertTrue(intent.getStringArrayExtra(ScreenShotActivity.KEY_URLS)[i].endsWith("/files/b4s" + (i + 1) + ".png"));
		}
	}

	static boolean shows(ViewGroup pager, String url) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((ImageView) pager.getChildAt(i)).getDrawable() == DrawableManager.getInstance().fetchDrawable(url)) return true;
		return false;
	}

	@Test
	public void screenshotViewerOpensOnTappedPageAndPagesThroughImages() {
		DescriptionActivity d = details("1");
		d.findViewById(R.id.des_iv_screenshot3).performClick();
		ScreenShotActivity s = Host.follow(d, ScreenShotActivity.class);
		String[] urls = s.getIntent().getStringArrayExtra(ScreenShotActivity.KEY_URLS);
		HackyViewPager pager = (HackyViewPager) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		// The third screenshot was tapped, so the pager must open at index 2.
		assertEquals(2, pager.getCurrentItem());
		Host.waitFor(() -> shows(pager, urls[2]));
		// Paging back to 0 must bring in that page's image as well.
		pager.setCurrentItem(0);
		Host.waitFor(() -> shows(pager, urls[0]));
	}

	@Test
	public void loadWithDeviceAccountRegistersDownloadsPagesConfirmsAndTurnsToOpen() {
		// The nanoTime suffix gives each run an email the stub server has not seen.
		String email = "b" + System.nanoTime() + "@test.example";
		// A device account of type com.google; the load flow takes its name as the session email,
		// as the assertion below shows.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
		DescriptionActivity d = details("2");
		d.findViewById(R.id.des_btn_buy).performClick();
		// The details screen finishes once the download is done.
		Host.waitFor(d::isFinishing);
		TreeSet<String> pages = new TreeSet<String>();
		// Cached files carry encoded names; decoding gives page names, and the TreeSet sorts them
		// so listing order does not matter.
		for (File f : new File(PathData.getExternalCacheDir(d, "2", PathData.StorageLocation.SexyAlbum)).listFiles())
			pages.add(PathData.Decode(f.getName()));
		assertEquals("[000.jpg, 001.jpg, 002.jpg]", pages.toString());
		assertEquals(email, SessionManager.getEmail(d));
		Host.waitFor(() -> serverHas(API + "myalbum/email/" + email, "<gbookid>1</gbookid>"));
		// registered with a password of its own: the email, known to others, does not sign in
		assertTrue(serverHas(API + "register_acc/email/" + email + "/password/other1", "already registered"));
		assertFalse(serverHas(API + "login/email/" + email + "/password/" + email, "success"));
		// After finishing, details started a new details screen, and its buy button must now show
		// the open image.
		DescriptionActivity again = Host.follow(d, DescriptionActivity.class);
		View buy = again.findViewById(R.id.des_btn_buy);
		Host.waitFor(() -> buy.hasOnClickListeners());
		assertEquals(R.drawable.btn_item_open, res(buy));
	}

	@Test
	public void loadWithAMissingPageKeepsNoPagesAndConfirmsNothing() {
		String email = "m" + System.nanoTime() + "@test.example";
		SessionManager.createLoginSession(RuntimeEnvironment.getApplication(), email, "pw12");
		DescriptionActivity d = details("3");
		// Runs the download directly with one page name the server has and one it is expected to
		// lack. The whole book must then be dropped, a failure toast shown and nothing registered.
		new SexyAlbumDownloadAsync(d, "3", PathData.StorageLocation.SexyAlbum).execute("b3p1.png", "b3p9.png");
		Host.waitFor(d::isFinishing);
		assertFalse(new File(PathData.getExternalCacheDir(d, "3", PathData.StorageLocation.SexyAlbum)).exists());
		assertEquals("Download failed. Please try again.", ShadowToast.getTextOfLatestToast());
		// Gives any stray request time to reach the server before checking that the album list is
		// still empty.
		Host.settle();
		assertFalse(serverHas(API + "myalbum/email/" + email, "<gbookid>"));
	}

	@Test
	public void loadOfAdultBookWithoutAccountShowsNoticeThenSignIn() {
		DescriptionActivity d = details("10");
		// With no session, the buy tap shows the notice dialog. Its first button leads to the
		// sign-in prompt, whose first button starts LoginActivity and finishes details.
		d.findViewById(R.id.des_btn_buy).performClick();
		Dialog notice = Information.getInstanceDialog(d);
		assertEquals(d.getString(R.string.str_notic_18up), ((TextView) notice.findViewById(R.id.txt_message)).getText().toString());
		notice.findViewById(R.id.btn_01).performClick();
		Dialog signIn = Information.getInstanceDialog(d);
		assertEquals(d.getString(R.string.str_notic_signed_in_free), ((TextView) signIn.findViewById(R.id.txt_message)).getText().toString());
		signIn.findViewById(R.id.btn_01).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertTrue(d.isFinishing());
	}

	@Test
	public void paymentPageLoadsUrlWithEmailAndFinishesWithOk() {
		SessionManager.createLoginSession(RuntimeEnvironment.getApplication(), "pay@test.example", "pw12");
		DescriptionActivity d = details("1");
		String url = "https://comics-server.example/mocomic_api/index.php/payment/";
		// One call gets the bare URL and the other a URL already ending in "?email="; both must
		// yield the same address with the session email appended.
		d.callMogapay(url);
		d.callMogapayShareBox(url + "?email=");
		for (int i = 0; i < 2; i++) {
			// Each call takes the oldest recorded start-for-result off the list, so the loop
			// checks both in turn.
			Intent intent = shadowOf(d).getNextStartedActivityForResult().intent;
			assertEquals(url + "?email=pay@test.example", intent.getStringExtra(MogapayActivity.KEY_URL));
			MogapayActivity pay = Host.start(MogapayActivity.class, intent);
			assertEquals(url + "?email=pay@test.example", shadowOf((WebView) pay.findViewById(R.id.wb)).getLastLoadedUrl());
			pay.finish();
			// Finishing the payment screen must leave RESULT_OK as its result.
			assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		}
	}
}
