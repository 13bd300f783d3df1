/*
 * Shows the programme list for one US channel, chosen by the POSITION extra. When there is no
 * retained data, NetworkThread fetches that channel's JSON on a worker thread, and startParsing
 * stores the array under key "chaine" + position in the static subArray. onPostExecute then either
 * binds the list through setAdapter or shows a toast and a retry dialog. The last array element
 * carries the channel name used as the title, and every earlier element is one list row. Tapping a
 * row opens FullDetails with that row's time and programme name.
 */
package vee.tv.listings.US;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vee.tv.listings.US.back.GetDataURL;

public class Home extends Activity {

	/**
	 * Built with the activity but only reads subArray once the list asks for rows, which happens
	 * after setAdapter binds it.
	 */
	public final MyCusomAdapter adapter = new MyCusomAdapter();
	private AdView mAdView;
	private ListView mListView;
	/**
	 * Static, so every instance shares it, and each onCreate overwrites it from the intent,
	 * defaulting to 0.
	 */
	static int position;
	/**
	 * Written by startParsing on the worker thread and read on the main thread by the adapter,
	 * setAdapter and the click listener; it stays null after a failed fetch or parse.
	 */
	static JSONArray subArray;
	static String tag = "HOME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i != null)
			position = i.getIntExtra("POSITION", 0);

		setContentView(R.layout.home);
		mListView = (ListView) findViewById(android.R.id.list);
		// Holds the array retained by the previous instance across a rotation; when present, the
		// fetch is skipped and setAdapter reads the still-set static subArray.
		JSONArray sArray = (JSONArray) getLastNonConfigurationInstance();
		if (sArray == null) {
			String url = "http://tvlistings.example/dok/TV/pays/usa/json/chaine" + position + ".json";
			new NetworkThread(Home.this).execute(url);
		} else
			setAdapter();
		setAds();
	}

	private void setAds() {
		mAdView = (AdView) findViewById(R.id.adView);
		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mAdView.setVisibility(View.VISIBLE);
			}

		});
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onPause() {
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the parsed array to the next instance; a null here, after a failed load, makes the
		// new instance fetch again.
		return subArray;
	}

	private void startParsing(String result) {
		// Cleared first so that a parse failure leaves null and sends onPostExecute down the retry
		// path instead of showing the previous channel's rows.
		subArray = null;
		JSONObject obj;
		try {
			obj = new JSONObject(result);
			// The key follows the channel index, so position 3 reads the array under "chaine3".
			subArray = obj.getJSONArray("chaine" + position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void Toast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	protected void Log(String msg) {
	}

	public class MyCusomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// the last entry holds the channel name, not a programme
			return subArray.length() - 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row index itself; rows are looked up in subArray by index, not through
			// this value.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = convertView;
			if (mView == null) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = mInflater.inflate(R.layout.home_list, null);
			}

			TextView time = (TextView) mView.findViewById(R.id.home_time);
			TextView nom = (TextView) mView.findViewById(R.id.home_nom);
			View ll = mView.findViewById(R.id.home_ll);

			try {
				time.setText(subArray.getJSONObject(position).getString(
						"horaire_programme"));

				nom.setText(Html.fromHtml(subArray.getJSONObject(position)
						.getString("nom_programme")));

				// Alternates shading so even rows get the light grey and odd rows get white; a
				// recycled view is recoloured every time, so colours never carry over.
				if (position % 2 == 0) {
					ll.setBackgroundColor(Color.parseColor("#EBEBEB"));
				} else
					ll.setBackgroundColor(Color.WHITE);
			} catch (JSONException e) {
				time.setText("");
				nom.setText("");
				e.printStackTrace();

			}
			return mView;
		}
	}

	public class NetworkThread extends AsyncTask<String, Integer, String> {
		Activity activity;
		ProgressDialog dialog;
		/**
		 * Read once when the task is built; onPreExecute pins the screen to this orientation, so
		 * turning the device mid-fetch does not recreate the activity under the dialog.
		 */
		int currentOrientation = getResources().getConfiguration().orientation;

		public NetworkThread(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// lock the orientation while loading
			if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			dialog = new ProgressDialog(activity);
			// Not cancellable, so the user cannot dismiss it and interact with an empty list
			// before the result arrives.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(activity.getString(R.string.loading_));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on the worker thread; GetDataURL.get blocks and returns null on any failure or
			// non-200 status, and parsing here keeps JSON work off the main thread.
			String result = GetDataURL.get(params[0]);
			if (result != null)
				startParsing(result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Gives rotation control back to the user now that no dialog depends on this activity
			// instance.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			if (dialog.isShowing())
				dialog.cancel();
			// Both checks are needed: a non-null body that is not the expected JSON still leaves
			// subArray null.
			if (result != null && subArray != null)
				setAdapter();
			else {
				Toast(activity.getString(R.string.check_internet_connection));
				setAlert();
			}
		}
	}

	public void setAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Home.this);
		alertDialog.setMessage("Retry?");
		alertDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retries the same channel, because position still holds the index read in
						// onCreate.
						String url = "http://tvlistings.example/dok/TV/pays/usa/json/chaine" + position
								+ ".json";
						new NetworkThread(Home.this).execute(url);
					}
				});

		alertDialog.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		alertDialog.show();
	}

	public void setAdapter() {
		try {
			// The final element holds "c_name"; if it is missing, only a toast is shown and the
			// list is still bound.
			setTitle(subArray.getJSONObject(subArray.length() - 1).getString(
					"c_name"));
		} catch (JSONException e1) {
			Toast("Sorry, unable to get further details");
		}
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent inx = new Intent(getApplicationContext(),
						FullDetails.class);
				// Forwards the tapped row index along with that row's time and programme name.
				inx.putExtra("POSITION", position);

				try {
					inx.putExtra("TIME", subArray.getJSONObject(position)
							.getString("horaire_programme"));
					inx.putExtra("PROGRAMME", subArray.getJSONObject(position)
							.getString("nom_programme"));
					startActivity(inx);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast("Sorry, unable to get further details");
				}

			}
		});
	}

}
