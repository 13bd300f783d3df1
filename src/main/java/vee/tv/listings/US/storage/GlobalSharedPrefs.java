/*
 * Reads and writes boolean bookmark flags in the app's default shared preferences under
 * caller-given keys such as KEYS.BOOKMARK. Each call fetches the preferences afresh, so no setup
 * call is needed first.
 */
package vee.tv.listings.US.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GlobalSharedPrefs {
	public class KEYS {
		public static final String BOOKMARK = "BOOKMARK";
	}

	private final Context mContext;
	private SharedPreferences mSharedPreferences;
	private android.content.SharedPreferences.Editor mEditor;

	public GlobalSharedPrefs(Context context) {
		this.mContext = context;
	}

	private void initiateSharedPrefrences() {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@SuppressLint("CommitPrefEdits")
	private void edit() {
		mEditor = mSharedPreferences.edit();
	}

	private boolean commit() {
		// Writes synchronously and reports whether the value was stored.
		return mEditor.commit();
	}

	public boolean setBookmark(String xKey, boolean value) {
		initiateSharedPrefrences();
		edit();
		mEditor.putBoolean(xKey, value);
		return commit();
	}

	public boolean getBookmark(String xKey) {
		initiateSharedPrefrences();
		// A key never set reads as false.
		return mSharedPreferences.getBoolean(xKey, false);
	}
}
