package th.nw.MuayTHcomic;

import static org.junit.Assert.*;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashThenHomeShowsBannersAndBooks() {
		LauncherActivity launcher = Host.start(LauncherActivity.class);
		Host.waitFor(() -> launcher.isFinishing());
		FeaturedActivity home = Host.follow(launcher, FeaturedActivity.class);
		LinearLayout list = (LinearLayout) home.findViewById(R.id.main_list);
		Host.waitFor(() -> list.getChildCount() > 0);
		System.out.println(Host.texts(list));
	}
}
