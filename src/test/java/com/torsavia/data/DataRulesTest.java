package com.torsavia.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void bookFlagsMatchExactValuesOnly() {
		BookData b = new BookData();
		assertFalse(b.isReadDone() || b.isPurchaseFree() || b.isEighTeenUp());
		b.read_status = "yes";
		b.purchase_type = "free";
		b.eighteenup = "yes";
		assertTrue(b.isReadDone() && b.isPurchaseFree() && b.isEighTeenUp());
		b.read_status = "Yes";
		b.purchase_type = "free ";
		b.eighteenup = " ";
		assertFalse(b.isReadDone() || b.isPurchaseFree() || b.isEighTeenUp());
	}

	@Test
	public void myBookFlagsMatchExactValuesOnly() {
		MyBookData b = new MyBookData();
		assertFalse(b.isReadDone() || b.isPurchaseFree() || b.isEighTeenUp());
		b.read_status = "yes";
		b.purchase_type = "free";
		b.eighteenup = "yes";
		assertTrue(b.isReadDone() && b.isPurchaseFree() && b.isEighTeenUp());
		b.read_status = "yes ";
		b.purchase_type = "paid";
		b.eighteenup = "";
		assertFalse(b.isReadDone() || b.isPurchaseFree() || b.isEighTeenUp());
	}

	@Test
	public void pathNamesAreBase64AndDecodeOfBadInputIsNull() {
		String url = "https://comics-server.example/files/b2p1.png";
		String name = PathData.Encode(url);
		assertEquals(java.util.Base64.getEncoder().encodeToString(url.getBytes()), name);
		assertEquals(url, PathData.Decode(name));
		assertNull(PathData.Decode("%%not base64%%"));
	}

	@Test
	public void treeDigitPadsAndKeepsTheLastThree() {
		assertEquals("005", PathData.TreeDigit(5));
		assertEquals("234", PathData.TreeDigit(1234));
		assertEquals("012", PathData.TreeDigit("12"));
		assertEquals("345", PathData.TreeDigit("12345"));
	}

	@Test
	public void cacheDirShapeAndDeleteRecursive() throws Exception {
		String dir = PathData.getExternalCacheDir(ctx, "7", PathData.StorageLocation.SexyAlbum);
		assertEquals(Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/th.nw.MuayTHcomic/cache/SexyAlbum/007/", dir);
		assertFalse(PathData.checkIsExists(ctx, "7", PathData.StorageLocation.SexyAlbum));
		File sub = new File(dir, "a/b");
		assertTrue(sub.mkdirs());
		new FileOutputStream(new File(dir, "p1")).close();
		new FileOutputStream(new File(sub, "p2")).close();
		assertTrue(PathData.checkIsExists(ctx, "7", PathData.StorageLocation.SexyAlbum));
		PathData.DeleteRecursive(new File(dir));
		assertFalse(new File(dir).exists());
		assertTrue(new File(dir).getParentFile().exists());
	}

	@Test
	public void rateFlagIsStoredPerComicAndCleared() {
		assertFalse(InternalInfo.getRateComic(ctx, "4"));
		InternalInfo.setRateComic(ctx, "4", true);
		assertTrue(InternalInfo.getRateComic(ctx, "4"));
		assertFalse(InternalInfo.getRateComic(ctx, "5"));
		InternalInfo.clearRateComic(ctx, "4");
		assertFalse(InternalInfo.getRateComic(ctx, "4"));
	}
}
