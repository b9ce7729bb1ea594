package th.nw.MuayTHcomic;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
