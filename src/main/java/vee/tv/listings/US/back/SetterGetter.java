/*
 * Holds one shared channel array; both accessors lock on the class, so readers see the latest
 * write.
 */
package vee.tv.listings.US.back;

import org.json.JSONArray;

public class SetterGetter {

	static JSONArray mArray;

	public synchronized static JSONArray getmArray() {
		return mArray;
	}

	public synchronized static void setmArray(JSONArray mArray) {
		SetterGetter.mArray = mArray;
	}

}
