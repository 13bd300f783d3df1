/*
 * Parses a response, keeps its "channels" array and stores it in SetterGetter before returning it;
 * malformed JSON returns null and leaves SetterGetter unchanged.
 */
package vee.tv.listings.US.back;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

	private static JSONArray mArray;

	public static JSONArray getChannels(String res) {
		try {
			JSONObject obj = new JSONObject(res);
			mArray = obj.getJSONArray("channels");

			SetterGetter.setmArray(mArray);
		} catch (JSONException e) {
			mArray = null;
			e.printStackTrace();
		}
		return mArray;
	}

}
