// Stand-in for the legacy AdMob SDK's AdView: a plain empty banner area that loads no ad.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
