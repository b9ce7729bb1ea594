/*
 * Tests browsing: the four header tabs and which one is lit, the new, all and member lists, banner
 * links, the search field and search results, and the back key on the top screens. tab() switches
 * screens through a header button and checks the lit images. list() waits for an adapter-backed
 * list to fill and checks its size and adapter class. alert() waits for an alert dialog, clears it
 * and returns its title.
 */
package th.nw.MuayTHcomic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torsavia.datahandler.ItemAdapterGridAll;
import com.torsavia.datahandler.ItemAdapterGridMember;
import com.torsavia.datahandler.ItemAdapterGridSearch;
import com.torsavia.datahandler.ItemAdapterListNew;
import com.valvinor.chudlibs.Information;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Parallel arrays indexed by tab position 0 to 3: the button id, its lit image and its unlit
	 * image.
	 */
	static final int[] TABS = {R.id.head_btn_featured, R.id.head_btn_new, R.id.head_btn_all, R.id.head_btn_member};
	static final int[] ON = {R.drawable.btn_feature, R.drawable.btn_new, R.drawable.btn_all, R.drawable.btn_member};
	static final int[] OFF = {R.drawable.btn_feature_n, R.drawable.btn_new_n, R.drawable.btn_all_n, R.drawable.btn_member_n};

	@Before
	public void reset() {
		com.valvinor.datahandler.FetchQueue.getInstance().cleanUp();
	}

	/** Taps a header tab: the screen closes and the tab's screen starts, with only its own tab lit. */
	static <T extends Activity> T tab(Activity from, int index, Class<T> type) {
		// The tap must finish the current screen; follow then starts the screen the tap asked for.
		from.findViewById(TABS[index]).performClick();
		assertTrue(from.isFinishing());
		T to = Host.follow(from, type);
		// For example, with index 2 (all), button 2 must show btn_all and the other three their
		// "_n" images.
		for (int i = 0; i < 4; i++)
			assertEquals((i == index ? ON : OFF)[i],
					shadowOf(((ImageButton) to.findViewById(TABS[i])).getDrawable()).getCreatedFromResId());
		return to;
	}

	static AbsListView list(Activity a, int id, int count, Class<?> adapter) {
		AbsListView list = (AbsListView) a.findViewById(id);
		// Waits until at least one row is laid out, then checks the adapter's full count and its
		// exact class.
		Host.waitFor(() -> list.getChildCount() > 0);
		assertEquals(count, list.getAdapter().getCount());
		assertEquals(adapter, list.getAdapter().getClass());
		return list;
	}

	static String alert() {
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Reset so that the next call waits for a new alert instead of returning this one again.
		ShadowAlertDialog.reset();
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void bannerClickOpensItsPage() {
		FeaturedActivity home = Host.start(FeaturedActivity.class);
		ViewPager pager = (ViewPager) home.findViewById(R.id.main_pager);
		// Two banners from the server give two pager children.
		Host.waitFor(() -> pager.getChildCount() == 2);
		for (int i = 0; i < 2; i++) {
			// Each banner tap must start a VIEW intent carrying that banner's link.
			pager.getChildAt(i).performClick();
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("https://www.publisher.example/promo/" + (i + 1), intent.getDataString());
		}
	}

	@Test
	public void newTabListsBooksNewestFirst() {
		NewActivity news = tab(Host.start(FeaturedActivity.class), 1, NewActivity.class);
		// Texts from all rows come back as one flat list; the checks take the first two and the
		// pair starting at index 3.
		List<String> texts = Host.texts(list(news, R.id.list_menu, 12, ItemAdapterListNew.class));
		assertEquals(List.of("Golden Kick", "Special"), texts.subList(0, 2));
		assertEquals(List.of("Ring of Fire", "Issue 2"), texts.subList(3, 5));
	}

	@Test
	public void allTabShowsFreeBooks() {
		// Starting from NewActivity checks the switch from the new tab to the all tab.
		AllActivity all = tab(Host.start(NewActivity.class), 2, AllActivity.class);
		List<String> texts = Host.texts(list(all, R.id.grid_menu, 6, ItemAdapterGridAll.class));
		// Each grid cell gives a title and an issue, so six texts cover the first three books.
		assertEquals(List.of("Muay Thai Legends", "Issue 1", "Muay Thai Legends", "Issue 2", "Temple Guardians", "Issue 1"),
				texts.subList(0, 6));
	}

	@Test
	public void memberTabShowsPaidBooks() {
		MemberActivity member = tab(Host.start(AllActivity.class), 3, MemberActivity.class);
		List<String> texts = Host.texts(list(member, R.id.grid_menu, 6, ItemAdapterGridMember.class));
		assertEquals(List.of("Muay Thai Legends", "Issue 3", "Temple Guardians", "Issue 2", "Temple Guardians", "Issue 3"),
				texts.subList(0, 6));
	}

	@Test
	public void searchFieldOpensResults() {
		FeaturedActivity home = Host.start(FeaturedActivity.class);
		Menu menu = new RoboMenu(home);
		// Builds the options menu into a RoboMenu, as the framework would.
		assertTrue(home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		MenuItem search = menu.findItem(R.id.menu_search);
		// Expanding search must succeed and hide the my account item.
		assertTrue(search.expandActionView());
		assertFalse(menu.findItem(R.id.menu_my_account).isVisible());
		EditText field = (EditText) search.getActionView();
		field.setText("temple");
		// The DONE action submits the field. peek leaves the intent queued so that follow can
		// still start it.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("temple", shadowOf(home).peekNextStartedActivity().getStringExtra(SearchActivity.KEY_SEARCH));
		SearchActivity found = Host.follow(home, SearchActivity.class);
		assertEquals(List.of("Temple Guardians", "Issue 1", "Temple Guardians", "Issue 2", "Temple Guardians", "Issue 3"),
				Host.texts(list(found, R.id.grid_menu, 3, ItemAdapterGridSearch.class)));
	}

	@Test
	public void searchWithoutResultAlerts() {
		// Starts the search screen directly with only the keyword extra.
		Host.start(SearchActivity.class, new Intent().putExtra(SearchActivity.KEY_SEARCH, "zzz"));
		assertEquals("No items found.", alert());
		// a phrase is sent whole: its first word alone would find books
		Host.start(SearchActivity.class, new Intent().putExtra(SearchActivity.KEY_SEARCH, "temple harbor"));
		assertEquals("No items found.", alert());
		// This phrase must match exactly one book.
		SearchActivity found = Host.start(SearchActivity.class, new Intent().putExtra(SearchActivity.KEY_SEARCH, "no rules"));
		assertEquals(List.of("Ring of Fire", "Issue 2"), Host.texts(list(found, R.id.grid_menu, 1, ItemAdapterGridSearch.class)));
		// the keyword is encoded: a lone % is searched as typed
		Host.start(SearchActivity.class, new Intent().putExtra(SearchActivity.KEY_SEARCH, "100%"));
		assertEquals("No items found.", alert());
	}

	@Test
	public void backLeavesHomeNewAndAll() {
		for (Class<? extends Activity> type : List.of(FeaturedActivity.class, NewActivity.class, AllActivity.class)) {
			Activity a = Host.start(type);
			// A back key press on each of these three screens must finish it and set the start-app
			// flag read by Information.getStartApp.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(type.getSimpleName(), a.isFinishing());
			assertTrue(Information.getStartApp(a));
		}
	}
}
