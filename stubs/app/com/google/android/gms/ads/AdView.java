// Stand-in for the ad service's banner view (an ad service is not rebuilt here): an empty view
// that keeps the size and unit it is given, takes no room and shows no ad; loadAd calls no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
	}

	/** Shows no ad, so it takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
