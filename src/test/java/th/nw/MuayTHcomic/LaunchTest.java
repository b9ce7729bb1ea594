/*
 * Checks app start: the splash screen finishes by itself and hands over to home. Home must show
 * six book rows, two banner pages, and an indicator that moves the pager. A second test feeds home
 * an XML response directly, checking that the banner link and the payment link are each read from
 * their own block.
 */
package th.nw.MuayTHcomic;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashThenHomeShowsBannersAndBooks() {
		LauncherActivity launcher = Host.start(LauncherActivity.class);
		assertFalse(launcher.isFinishing());
		// Each round of waitFor moves the main looper clock forward, so the splash delay passes.
		Host.waitFor(() -> launcher.isFinishing());
		FeaturedActivity home = Host.follow(launcher, FeaturedActivity.class);
		LinearLayout list = (LinearLayout) home.findViewById(R.id.main_list);
		Host.waitFor(() -> list.getChildCount() > 0);
		assertEquals(6, list.getChildCount());
		// Each row shows title, issue and a rating count.
		assertEquals(List.of("Muay Thai Legends", "Issue 1", "( 12 ratings )"), Host.texts(list.getChildAt(0)));
		assertEquals(List.of("Temple Guardians", "Issue 1", "( 4 ratings )"), Host.texts(list.getChildAt(1)));
		ViewPager pager = (ViewPager) home.findViewById(R.id.main_pager);
		assertEquals(2, pager.getAdapter().getCount());
		CirclePageIndicator indicator = (CirclePageIndicator) home.findViewById(R.id.main_indicator);
		// Moving the indicator must move the pager to the same page.
		indicator.setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void homeReadsBannerLinksListedBeforeThePaymentBlock() throws Exception {
		FeaturedActivity home = Host.start(FeaturedActivity.class);
		// Lets home's own load finish so that it cannot overwrite the result of the parse below.
		Host.settle();
		// The static is cleared so the assertion proves this parse set it.
		FeaturedActivity.mMogapayData = null;
		// Both blocks hold an element named url. The banner must keep its own link rather than the
		// payment link that follows it.
		home.startParseXMLResponse("<response><banners><banner><priority>1</priority><image_banner>banner1.png</image_banner>"
				+ "<url>https://www.publisher.example/promo/1</url></banner></banners><mogapay><mogapay_type>credit</mogapay_type>"
				+ "<url>https://comics-server.example/pay/</url></mogapay></response>", 0);
		// Runs queued main-looper tasks before reading the results.
		ShadowLooper.idleMainLooper();
		assertEquals("https://www.publisher.example/promo/1", home.banners().get(0).url);
		assertEquals("https://comics-server.example/pay/", FeaturedActivity.mMogapayData.url);
	}
}
