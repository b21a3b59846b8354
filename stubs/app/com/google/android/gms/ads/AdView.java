// Stand-in for the ad service's banner view (an ad service is not rebuilt here): an empty view
// that takes no room and shows no ad; its setters keep nothing and loadAd calls no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/** Shows no ad, so it takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
