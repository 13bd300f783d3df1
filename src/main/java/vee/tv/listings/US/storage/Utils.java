/*
 * Maps a channel position to its logo drawable by array index.
 */
package vee.tv.listings.US.storage;

import vee.tv.listings.US.R;

public class Utils {
	/**
	 * Channel logos, indexed by the channel's position in the listings: one for each channel.
	 */
	public static final int[] images = { R.drawable.logo0, R.drawable.logo1, R.drawable.logo2,
			R.drawable.logo3, R.drawable.logo4 };
}
