/*
 * Tests the page reader, the my album screens and the rules of the book data helpers. seed fetches
 * pages from the stub server into a book's cache folder, so the reader finds a downloaded book.
 * shown, click and ads read the reader's page, tap a control and count ads, idling the main looper
 * so queued work runs. The tests cover the help screen, paging, the remembered page, ads only for
 * free books, the rating dialog, and the album group and book lists with open, download and
 * remove.
 */
package th.nw.MuayTHcomic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.torsavia.data.BookData;
import com.torsavia.data.ComicPageData;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.PathData;
import com.valvinor.chudlibs.DataStorage;
import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	static final String API = "https://comics.example/comic_api/index.php/api/api/";
	/**
	 * Application context, used for storage paths, sessions and stored values.
	 */
	final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		com.valvinor.datahandler.FetchQueue.getInstance().cleanUp();
	}

	/** Puts a book's pages in its cache folder as the download does, last page first. */
	File seed(String id, int n) throws Exception {
		File dir = new File(PathData.getExternalCacheDir(app, id, PathData.StorageLocation.SexyAlbum));
		dir.mkdirs();
		// For example, n = 3 writes 002.jpg from the server's p3 file, then 001.jpg from p2, then
		// 000.jpg from p1, so server page i+1 becomes local page i.
		for (int i = n - 1; i >= 0; i--)
			try (InputStream in = new URL("https://comics.example/comic_backend/assets/uploads/files/b" + id + "p" + (i + 1) + ".png").openStream()) {
				Files.write(new File(dir, PathData.Encode("00" + i + ".jpg")).toPath(), in.readAllBytes());
			}
		return dir;
	}

	static String shown(Activity r) {
		ShadowLooper.idleMainLooper();
		BitmapDrawable d = (BitmapDrawable) ((ImageView) r.findViewById(R.id.imageView)).getDrawable();
		// Takes the file the shown bitmap was decoded from and decodes its name back to the page
		// name.
		return PathData.Decode(new File(shadowOf(d.getBitmap()).getCreatedFromPath()).getName());
	}

	static void click(Activity r, int id) {
		r.findViewById(id).performClick();
		// Lets the work the click queued on the main looper run before the caller checks the
		// screen.
		ShadowLooper.idleMainLooper();
	}

	static int ads(Activity r) {
		// Counts only direct AdView children of mainLayout.
		int n = 0;
		ViewGroup main = (ViewGroup) r.findViewById(R.id.mainLayout);
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i) instanceof AdView) n++;
		return n;
	}

	@Test
	public void openShowsHelpThenPagesInOrderRemembersPageAndAsksRatingAfterLast() throws Exception {
		seed("2", 3);
		DescriptionActivity d = BookTest.details("2");
		// Seeded pages make the details button show the open image.
		assertEquals(R.drawable.btn_item_open, BookTest.res(d.findViewById(R.id.des_btn_buy)));
		click(d, R.id.des_btn_buy);
		ViewSexyAlbumActivity r = Host.follow(d, ViewSexyAlbumActivity.class);
		// The first read shows the help image, with next hidden and one ad added.
		assertEquals(R.drawable.im_help, BookTest.res(r.findViewById(R.id.imageView)));
		assertEquals(View.GONE, r.findViewById(R.id.btnNext).getVisibility());
		assertEquals(1, ads(r));
		// Tapping the help image shows page 000 and reveals next.
		click(r, R.id.imageView);
		assertEquals(View.VISIBLE, r.findViewById(R.id.btnNext).getVisibility());
		assertEquals("000.jpg", shown(r));
		click(r, R.id.btnNext);
		assertEquals("001.jpg", shown(r));
		click(r, R.id.btnNext);
		assertEquals("002.jpg", shown(r));
		click(r, R.id.btnBack);
		assertEquals("001.jpg", shown(r));
		r.finish();
		// Reopening with the same intent must resume at the page it left, 001.
		ViewSexyAlbumActivity again = Host.start(ViewSexyAlbumActivity.class, r.getIntent());
		assertEquals("001.jpg", shown(again));
		click(again, R.id.btnNext);
		// The first next reaches the last page with no rating stars yet. The next tap on the last
		// page keeps 002 and shows the dialog with stars.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_star_00));
		click(again, R.id.btnNext);
		assertEquals("002.jpg", shown(again));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_star_00));
	}

	Intent reader(String id, boolean free) {
		// Reader intent: book id, free flag and storage location name.
		return new Intent(app, ViewSexyAlbumActivity.class).putExtra(ViewSexyAlbumActivity.KEY_BOOK_ID, id)
				.putExtra(ViewSexyAlbumActivity.KEY_BOOK_FREE, free).putExtra(ViewSexyAlbumActivity.KEY_STOREGE_LOCATION, "SexyAlbum");
	}

	@Test
	public void paidBookHasNoAdAndReopeningOnLastPageStartsAgain() throws Exception {
		seed("3", 2);
		ViewSexyAlbumActivity r = Host.start(ViewSexyAlbumActivity.class, reader("3", false));
		// A book opened as not free gets no ad.
		assertEquals(0, ads(r));
		click(r, R.id.imageView);
		click(r, R.id.btnNext);
		assertEquals("001.jpg", shown(r));
		r.finish();
		// Leaving on the last page makes the next open start again at 000.
		assertEquals("000.jpg", shown(Host.start(ViewSexyAlbumActivity.class, reader("3", false))));
	}

	@Test
	public void ratingStarsAndOkPostToServerAndAreNotAskedAgain() throws Exception {
		String email = "b" + System.nanoTime() + "@test.example";
		SessionManager.createLoginSession(app, email, "pw12");
		// Reads the rating count first, so the wait below can look for exactly one more.
		int before = Integer.parseInt(BookTest.tag(Host.server(API + "bookdetail_by_id/id/6"), "cnt_rating"));
		seed("6", 2);
		ViewSexyAlbumActivity r = Host.start(ViewSexyAlbumActivity.class, reader("6", false));
		click(r, R.id.imageView);
		click(r, R.id.btnNext);
		click(r, R.id.btnNext);
		Dialog rate = ShadowDialog.getLatestDialog();
		// Picks a star and confirms; the dialog must close and the thanks toast show.
		rate.findViewById(R.id.iv_star_03).performClick();
		rate.findViewById(R.id.btn_01).performClick();
		assertFalse(rate.isShowing());
		assertEquals("Thank you for rate.", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> BookTest.serverHas(API + "bookdetail_by_id/id/6", "<cnt_rating>" + (before + 1) + "<"));
		click(r, R.id.btnNext);
		// A further next on the last page shows no new dialog, so the latest dialog is still the
		// same object.
		assertSame(rate, ShadowDialog.getLatestDialog());
	}

	@Test
	public void myAlbumListsGroupsThenBooksToOpenDownloadOrRemove() throws Exception {
		MyAlbumActivity out = Host.start(MyAlbumActivity.class);
		assertTrue(out.isFinishing());
		// With no session, the album screen finishes and starts LoginActivity. The start is read
		// from the application's shadow, not the activity's.
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		String email = "b" + System.nanoTime() + "@test.example";
		// Registers three books to the email directly on the server.
		for (String id : new String[] { "1", "2", "4" })
			Host.server(API + "download_book/email/" + email + "/id/" + id);
		SessionManager.createLoginSession(app, email, "pw12");
		// Only book 1 has local pages.
		File one = seed("1", 1);
		MyAlbumActivity albums = Host.start(MyAlbumActivity.class);
		GridView groups = (GridView) albums.findViewById(R.id.my_grid_menu);
		// The three books fall into two groups.
		Host.waitFor(() -> groups.getChildCount() == 2);
		assertEquals("[Muay Thai Legends, Temple Guardians]", Host.texts(groups).toString());
		groups.getChildAt(0).findViewById(R.id.item_logo).performClick();
		MyAlbumByIDActivity books = Host.follow(albums, MyAlbumByIDActivity.class);
		GridView grid = (GridView) books.findViewById(R.id.my_grid_menu);
		Host.waitFor(() -> grid.getChildCount() == 2);
		assertEquals("[Issue 1, Issue 2]", Host.texts(grid).toString());
		// Item 0 has local pages and opens the reader. Item 1 has none, so tapping it downloads
		// its three pages, finishes the list, and starts a fresh one.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("1", shadowOf(books).getNextStartedActivity().getStringExtra(ViewSexyAlbumActivity.KEY_BOOK_ID));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Host.waitFor(books::isFinishing);
		assertEquals(3, new File(PathData.getExternalCacheDir(app, "2", PathData.StorageLocation.SexyAlbum)).list().length);
		MyAlbumByIDActivity again = Host.follow(books, MyAlbumByIDActivity.class);
		GridView grid2 = (GridView) again.findViewById(R.id.my_grid_menu);
		Host.waitFor(() -> grid2.getChildCount() == 2);
		// A long press on the first book asks to remove it. Confirming deletes its local folder
		// and its server entry, while book 2 stays.
		grid2.getOnItemLongClickListener().onItemLongClick(grid2, grid2.getChildAt(0), 0, 0);
		Dialog ask = Information.getInstanceDialog(again);
		assertEquals(again.getString(R.string.str_notic_remove_this_album), ((TextView) ask.findViewById(R.id.txt_message)).getText().toString());
		ask.findViewById(R.id.btn_01).performClick();
		Host.waitFor(again::isFinishing);
		assertFalse(one.exists());
		String left = Host.server(API + "myalbum_gbookid/email/" + email + "/gbookid/1");
		assertFalse(left.contains("<id>1</id>"));
		assertTrue(left.contains("<id>2</id>"));
	}

	@Test
	public void pageNamesReaderFlagsAndButtonTypeRules() {
		BookData book = new BookData();
		book.setID("5");
		// With no cache folder the button is LOAD; once the folder exists, even empty, it is OPEN.
		assertEquals(BookData.ButtonType.LOAD, book.thisButtonType(app, PathData.StorageLocation.SexyAlbum));
		File dir = new File(PathData.getExternalCacheDir(app, "5", PathData.StorageLocation.SexyAlbum));
		dir.mkdirs();
		assertEquals(BookData.ButtonType.OPEN, book.thisButtonType(app, PathData.StorageLocation.SexyAlbum));
		// The page number is parsed from the decoded name: "012.jpg" gives 12, and a name without
		// a number throws NumberFormatException.
		assertEquals(12, new ComicPageData(new File(dir, PathData.Encode("012.jpg"))).mPage);
		try {
			new ComicPageData(new File(dir, PathData.Encode("cover.jpg")));
			fail("a page name with no number");
		} catch (NumberFormatException expected) {
		}
		// true only on the first check for a book and location.
		assertTrue(InternalInfo.checkFirstRead(app, "5", "SexyAlbum"));
		assertFalse(InternalInfo.checkFirstRead(app, "5", "SexyAlbum"));
		// Defaults to 0; the value is stored under the location name followed by the key, as the
		// write below shows.
		assertEquals(0, InternalInfo.getCurrentPage(app, "KEY_BOOK_PAGE5", "SexyAlbum"));
		DataStorage.setIntData(app, "SexyAlbumKEY_BOOK_PAGE5", 2);
		assertEquals(2, InternalInfo.getCurrentPage(app, "KEY_BOOK_PAGE5", "SexyAlbum"));
	}
}
