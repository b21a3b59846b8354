// Stand-in for the ad service's banner size (an ad service is not rebuilt here).
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
