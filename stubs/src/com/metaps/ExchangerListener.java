// Stand-in for the Metaps SDK's listener interface, as the screens implement it.
package com.metaps;

import android.app.Activity;

public interface ExchangerListener {
	void onStartWaiting(Activity activity);

	void onShow(Activity activity);

	void onDismiss(Activity activity, int cause);

	boolean onShowNotPossible(Activity activity, int cause);
}
