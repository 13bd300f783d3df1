/*
 * Lists every channel from a JSON array fetched over the network, and lets the user open a channel
 * in Home or toggle its bookmark. onViewCreated reuses the array cached in SetterGetter when there
 * is one. Otherwise NetworkThread downloads and parses it off the main thread, pinning the screen
 * orientation while a progress dialog is showing, and then attaches MyCusomAdapter or, on failure,
 * shows a toast and a retry dialog. A channel's list position is its key everywhere: it indexes
 * Utils.images, is the bookmark key in GlobalSharedPrefs and the database row key, and is passed
 * to Home as POSITION. The bookmark click updates the preferences flag and the database row that
 * FragBookmarks reads, both together.
 */
package vee.tv.listings.US;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import vee.tv.listings.US.back.GetDataURL;
import vee.tv.listings.US.back.Parser;
import vee.tv.listings.US.back.SetterGetter;
import vee.tv.listings.US.storage.DataBaseAdapter;
import vee.tv.listings.US.storage.GlobalSharedPrefs;
import vee.tv.listings.US.storage.Utils;

public class FragTelevision extends Fragment
{
	static Activity mActivity;

	static String tag="TELEVISION";

	/**
	 * Static, so the parsed array outlives this instance; MyCusomAdapter reads it, so it must be
	 * non-null before setAdapter is called.
	 */
	private static JSONArray mArray;

	/**
	 * Written by doInBackground on the background thread.
	 */
	private String result="";

	private ListView mListView;

	GlobalSharedPrefs mSharedPrefs;

	DataBaseAdapter dbAdapter;
	Cursor miniCursor;

	SparseBooleanArray mChecked=new SparseBooleanArray();

	public final MyCusomAdapter adapter=new MyCusomAdapter();

	int count=0;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView=inflater.inflate(R.layout.television,container,false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState)
	{
		super.onViewCreated(view,savedInstanceState);
		mActivity=getActivity();

		mListView=(ListView)mActivity.findViewById(android.R.id.list);

		mSharedPrefs=new GlobalSharedPrefs(mActivity);

		// A cached array skips the download entirely.
		if(SetterGetter.getmArray()==null)
		{
			new NetworkThread(mActivity).execute("http://tvlistings.example/dok/TV/pays/usa/list/list.json");
		}
		else
		{
			mArray=SetterGetter.getmArray();
			setAdapter();
		}
	}

	private void setAdapter()
	{
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent,View view,
					int position,long id)
			{
				Intent in=new Intent(mActivity.getApplicationContext(),Home.class);
				// The row position is sent unchanged, matching the index used for Utils.images and
				// for the bookmark key.
				in.putExtra("POSITION",position);
				startActivity(in);
			}
		});
	}

	public void setAlert()
	{
		AlertDialog.Builder alertDialog=new AlertDialog.Builder(mActivity);

		alertDialog.setMessage("Retry?");

		alertDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						// Yes starts a fresh NetworkThread for the same list; each attempt shows
						// its own dialog and may end in this alert again.
						new NetworkThread(mActivity).execute("http://tvlistings.example/dok/TV/pays/usa/list/list.json");
					}
				});

		alertDialog.setNegativeButton("No",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						// No closes the whole host activity, not only this fragment.
						mActivity.finish();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	public class NetworkThread extends AsyncTask<String,Integer,String>
	{
		ProgressDialog dialog;
		Activity activity;
		/**
		 * Read when the task is constructed on the main thread, so that onPreExecute can pin the
		 * orientation in effect at that moment.
		 */
		int currentOrientation=FragTelevision.this.getResources().
				getConfiguration().orientation;

		public NetworkThread(Activity activity)
		{
			this.activity=activity;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Pinning the orientation keeps a rotation from recreating the activity while the
			// download runs; onPostExecute releases it with SCREEN_ORIENTATION_USER.
			if(currentOrientation==Configuration.ORIENTATION_LANDSCAPE)
				mActivity.setRequestedOrientation
						(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				mActivity.setRequestedOrientation
						(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

			dialog=new ProgressDialog(activity);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(activity.getString(R.string.loading_));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			// A null from GetDataURL.get counts as a network failure and is returned as it is.
			result=GetDataURL.get(params[0]);

			if(result!=null)
			{
				// A response that parses to no array is also turned into null, so onPostExecute
				// has a single failure path for both cases.
				mArray=Parser.getChannels(result);

				if(mArray==null)
				result=null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			mActivity.setRequestedOrientation
			(ActivityInfo.SCREEN_ORIENTATION_USER);

			if(dialog.isShowing())
				dialog.cancel();

			if(result!=null)
			{
				setAdapter();
			}
			else
			{
				Toast(activity.getString(R.string.check_internet_connection));
				setAlert();
			}
		}
	}

	public class MyCusomAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Requires mArray to be non-null, which setAdapter's callers ensure.
			return mArray.length();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint({"InflateParams","DefaultLocale"})
		@Override
		public View getView(final int position,View mView,ViewGroup parent)
		{
			if(mView==null)
			{
				LayoutInflater mInflater=(LayoutInflater)mActivity.
						getSystemService
						(Activity.LAYOUT_INFLATER_SERVICE);
				mView=mInflater.inflate(
						R.layout.television_list_view,null);
			}

			ImageView img=(ImageView)mView.findViewById(R.id.splash_list_img);

			ImageView bookmrk=(ImageView)mView.
					findViewById(R.id.splash_list_bookmark);

			TextView txt=(TextView)mView.findViewById(R.id.splash_list_txt);

			View ll=mView.findViewById(R.id.splash_ll);

			try
			{
				// position indexes both Utils.images and mArray, so the image table needs at least
				// as many entries as the array.
				img.setImageResource(Utils.images[position]);

				txt.setText(Html.fromHtml(mArray.getString(position)));

				if(position%2==0)
					ll.setBackgroundColor(Color.parseColor("#EBEBEB"));
				else
					ll.setBackgroundColor(Color.WHITE);
			}
			catch(JSONException e)
			{
				e.printStackTrace();

				// An entry that can't be read as a string blanks the text instead of leaving a
				// recycled row's old text.
				txt.setText("");
			}

			// A new listener is set on every bind, so a recycled view always toggles the position
			// it currently shows.
			bookmrk.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dbAdapter=new DataBaseAdapter(mActivity);

					dbAdapter.open();

					// The preferences flag decides the direction: a set flag removes the bookmark
					// and an unset flag adds it.
					if(mSharedPrefs.getBookmark(position+""))
					{
						mChecked.put(position,false);
						mSharedPrefs.setBookmark(position+"",false);

						// Deletes the row keyed by the position string, e.g. "5" for row 5, so
						// FragBookmarks stops listing it.
						dbAdapter.deleteDetailsFromDB(position+"");
						dbAdapter.close();
					}
					else
					{
						mChecked.put(position,true);
						mSharedPrefs.setBookmark(position+"",true);

						// Any exception from the insert is logged, and the database is closed in
						// finally either way.
						try
						{
							dbAdapter.insertDetailsIntoDB(position+"",
									mArray.getString(position));
						}
						catch(android.database.SQLException e)
						{
							Log.wtf("LISTINGS.EXAMPLE",e.getMessage());
						}
						catch(Exception e)
						{
							Log.wtf("LISTINGS.EXAMPLE",e.getMessage());
						}
						finally
						{
							dbAdapter.close();
						}
					}

					// Rebinds the rows so the icon chosen below shows the flag that was just
					// changed.
					adapter.notifyDataSetChanged();
				}
			});

			if(mSharedPrefs.getBookmark(position+""))
			{
				bookmrk.setImageResource(R.drawable.bookmark_selected);
			}
			else
			{
				bookmrk.setImageResource(R.drawable.bookmark_normal);
			}

			return mView;
		}
	}

	private void Toast(String msg)
	{
		Toast.makeText(mActivity.getApplicationContext(),msg,Toast.LENGTH_SHORT).
				show();
	}

	@SuppressWarnings("unused")
	protected void Log(String msg)
	{
		Log.wtf(tag,msg);
	}
}
