package com.valvinor.datahandler;

import static org.junit.Assert.*;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsavia.data.InternalInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import th.nw.MuayTHcomic.Host;
import th.nw.MuayTHcomic.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class HandlerRulesTest {
	private final List<String> got = new ArrayList<String>();

	/** Records each message as "what" or "what:obj" (ElementData as name=value). */
	private final Handler recorder = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			Object o = m.obj;
			if (o instanceof ParserXMLHandler.ElementData)
				o = ((ParserXMLHandler.ElementData) o).name + "=" + ((ParserXMLHandler.ElementData) o).value;
			got.add(o == null ? "" + m.what : m.what + ":" + o);
		}
	};

	@Before
	public void reset() {
		FetchQueue.getInstance().cleanUp();
	}

	@Test
	public void fetchQueueRunsAtMostTwoFetchesUntilOneCompletes() {
		FetchQueue queue = FetchQueue.getInstance();
		DrawableManager.getInstance();
		final List<Handler> done = new ArrayList<Handler>();
		final List<Object> images = new ArrayList<Object>();
		Handler[] h = new Handler[3];
		for (int i = 0; i < 3; i++) {
			h[i] = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message m) {
					done.add(this);
					images.add(m.obj);
				}
			};
			queue.push(h[i], InternalInfo.URL_IMAGE + "b" + (i + 1) + ".png");
		}
		Host.waitFor(() -> done.size() >= 2);
		Host.settle();
		assertEquals(2, done.size());
		assertFalse(done.contains(h[2]));
		queue.didComplete(h[0]);
		Host.waitFor(() -> done.size() == 3);
		assertSame(h[2], done.get(2));
		assertTrue(images.get(2) instanceof Drawable);
	}

	@Test
	public void fetchQueueFreesTheSlotOfAFailedFetch() {
		FetchQueue queue = FetchQueue.getInstance();
		queue.setDrawableManager(new DrawableManager() {
			@Override
			public Drawable fetchDrawable(String url) {
				throw new IllegalStateException("no network");
			}
		});
		final List<Object> done = new ArrayList<Object>();
		try {
			for (int i = 0; i < 3; i++)
				queue.push(new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message m) {
						done.add(m.obj);
						FetchQueue.getInstance().didComplete(this);
					}
				}, InternalInfo.URL_IMAGE + "b1.png");
			Host.waitFor(() -> done.size() == 3);
			assertEquals(java.util.Arrays.asList(null, null, null), done);
		} finally {
			queue.setDrawableManager(DrawableManager.getInstance());
		}
	}

	@Test
	public void parserPostsDocumentElementsInOrderThenEndsTheWaitingDialog() throws Exception {
		LoginActivity activity = Host.start(LoginActivity.class);
		activity.showDialog(0);
		assertTrue(activity.progressDialong().isShowing());
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(new ParserXMLHandler(activity, recorder));
		reader.parse(new InputSource(new StringReader(
				"<response><status>success</status><email>a@b.c</email></response>")));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("0", "1:response=", "1:status=", "8:status=success", "1:email=", "8:email=a@b.c",
				"8:response=", "10"), got);
		assertFalse(activity.progressDialong().isShowing());
	}

	@Test
	public void httpConnectionStartsThenAnswersOrFails() {
		new HttpConnection(recorder).create(HttpConnection.GET, "https://comics-server.example/ping", null);
		Host.waitFor(() -> got.size() == 2);
		assertEquals(List.of("0", "2:ok\n"), got);

		got.clear();
		new HttpConnection(recorder).create(HttpConnection.GET, "https://comics-server.example/no/such/page", null);
		Host.waitFor(() -> got.size() == 2);
		assertEquals("0", got.get(0));
		assertTrue(got.get(1), got.get(1).startsWith("1:java.io.IOException: HTTP 404"));

		got.clear();
		new HttpConnection(recorder).create(1, InternalInfo.URL_LOGIN, "email=reader@example.com&password=secret12");
		Host.waitFor(() -> got.size() == 2);
		assertEquals("0", got.get(0));
		assertTrue(got.get(1), got.get(1).contains("<status>success</status><email>reader@example.com</email>"));
	}
}
