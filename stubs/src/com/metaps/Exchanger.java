// Stand-in for the Metaps ad SDK: there is never an ad to show, so each call tells the listener
// so; the finish screen still closes the activity, as the exit screen would.
package com.metaps;

import android.app.Activity;

public class Exchanger {
	public static final int CAUSE_NO_AD = 1;

	public static void start(Activity activity, String applicationCode, int orientation, boolean testMode) {
	}

	public static void showFullScreen(Activity activity, ExchangerListener listener, boolean force) {
		if (listener != null) listener.onShowNotPossible(activity, CAUSE_NO_AD);
	}

	public static void showPrelude(Activity activity, ExchangerListener listener, String placement) {
		if (listener != null) listener.onShowNotPossible(activity, CAUSE_NO_AD);
	}

	public static void showFinishScreen(Activity activity, ExchangerListener listener, boolean force) {
		if (listener != null) listener.onShowNotPossible(activity, CAUSE_NO_AD);
		activity.finish();
	}
}
