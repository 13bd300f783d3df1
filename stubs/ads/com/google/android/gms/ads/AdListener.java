// Stand-in for the ad service's listener: AdView calls onAdLoaded once its placeholder is loaded.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists in this stub; the real listener also has callbacks such as
 * onAdFailedToLoad and onAdOpened.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}
}
