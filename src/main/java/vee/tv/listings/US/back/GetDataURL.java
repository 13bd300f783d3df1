package vee.tv.listings.US.back;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP GET helper. Call it only off the main thread. Calls run one at a time, as they
 * share the response field and the client's single connection.
 */
public class GetDataURL {
	static String tag = "HOME";
	static HttpResponse response;
	/**
	 * 15 s applies to both connecting and reading.
	 */
	static final int TIMEOUT_MILLISEC = 15 * 1000;
	static final HttpParams httpParams = new BasicHttpParams();
	static final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

	/**
	 * Returns the trimmed body only for status 200 with an entity. Any other status, or any
	 * exception, gives null.
	 */
	public static synchronized String get(String URL) {
		String jsonfile = null;
		HttpGet request = new HttpGet(URL);
		try {
			// Timeouts are set on the shared params object before each request runs.
			HttpConnectionParams.setConnectionTimeout(httpParams,TIMEOUT_MILLISEC);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
			response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myentity = response.getEntity();
				if (myentity != null)
					jsonfile = EntityUtils.toString(myentity).trim();
			}
		} catch (Exception e) {
			Log("1000 : " + e.getMessage());
		} finally {
			// Frees the shared client's one connection for the next request, whatever happened.
			request.releaseConnection();
		}
		return jsonfile;
	}

	public static void Log(String msg) {
		Log.wtf(tag, msg);
	}
}
