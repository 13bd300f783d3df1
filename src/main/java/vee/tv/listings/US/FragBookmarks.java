/*
 * Shows the user's bookmarked channels as a list read from the local database, and opens the Home
 * screen for a tapped channel. When the view is created, GetDataFromDB loads every row into mDataQ
 * on a background thread while a non-cancellable progress dialog is showing. Its onPostExecute
 * then either attaches MyCusomAdapter to the list or, when there are no rows, shows a toast and
 * asks the Splash activity to navigate to page 0. The adapter and the click handler both read
 * mDataQ by list position. Each row's stored position string, parsed as an int, indexes
 * Utils.images and is passed to Home as the POSITION extra.
 */
package vee.tv.listings.US;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import vee.tv.listings.US.storage.DataBaseAdapter;
import vee.tv.listings.US.storage.DataQ;
import vee.tv.listings.US.storage.Utils;

public class FragBookmarks extends Fragment
{
	/**
	 * Static, so it holds the last activity any instance was attached to; it is set in
	 * onViewCreated before loading starts.
	 */
	static Activity mActivity;
	static String tag="SPLASH";

	private ListView mListView;
	ViewGroup container;

	/**
	 * Shared with doInBackground, whose finally block closes it.
	 */
	Cursor miniCursor;

	String result="";

	public final MyCusomAdapter adapter=new MyCusomAdapter();

	/**
	 * Filled only by GetDataFromDB.doInBackground and read by the adapter, which is attached only
	 * after loading finishes.
	 */
	ArrayList<DataQ> mDataQ=new ArrayList<DataQ>();

	DataBaseAdapter dbAdapter;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView=inflater.inflate(R.layout.bookmark,container,false);
		this.container=container;

		return rootView;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState)
	{
		super.onViewCreated(view,savedInstanceState);
		mActivity=getActivity();

		// The list is looked up through the activity rather than rootView, so android.R.id.list
		// must be reachable from the activity when this runs.
		mListView=(ListView)mActivity.findViewById(android.R.id.list);
		
		// Started after mActivity is set, because the background work opens the database with it.
		new GetDataFromDB(mActivity).execute();
	}

	private void setAdapter()
	{
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent,View view,
					int position,long id)
			{
				// The stored position is a string column; trim drops surrounding spaces, and a
				// non-numeric value throws NumberFormatException here.
				int channelPosition=Integer.parseInt(mDataQ.get(position).getmPosition().trim());

				Intent in=new Intent(mActivity.getApplicationContext(),Home.class);
				in.putExtra("POSITION",channelPosition);
				startActivity(in);
			}
		});
	}

	public class MyCusomAdapter extends BaseAdapter
	{
		LayoutInflater layoutInflater;

		@Override
		public int getCount()
		{
			return mDataQ.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself, not a DataQ; code that needs the record reads mDataQ
			// directly.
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
			// Rows are recycled: a non-null mView is reused and only its contents are rebound
			// below.
			if(mView==null)
			{
				layoutInflater=(LayoutInflater)mActivity.getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				mView=layoutInflater.inflate(R.layout.bookmark_list_view,null);
			}

			ImageView img=(ImageView)mView.findViewById(R.id.book_list_img);
			TextView txt=(TextView)mView.findViewById(R.id.book_list_txt);

			View ll=mView.findViewById(R.id.splash_ll);

			int channelPosition=Integer.parseInt(mDataQ.get(position).getmPosition().trim());

			// For example, a stored "3" selects Utils.images[3], the same index FragTelevision
			// uses when bookmarking row 3.
			img.setImageResource(Utils.images[channelPosition]);

			txt.setText(Html.fromHtml(mDataQ.get(position).getmChannel()));
			// Even rows (0, 2, ...) get the grey background and odd rows get white, so the stripes
			// follow list position.
			if(position%2==0)
				ll.setBackgroundColor(Color.parseColor("#EBEBEB"));
			else
				ll.setBackgroundColor(Color.WHITE);

			return mView;
		}
	}

	public class GetDataFromDB extends AsyncTask<Void,Void,Void>
	{
		ProgressDialog dialog;
		Activity activity;

		public GetDataFromDB(Activity activity)
		{
			this.activity=activity;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			dialog=new ProgressDialog(activity);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(activity.getString(R.string.loading_));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			dbAdapter=new DataBaseAdapter(mActivity);

			dbAdapter.open();

			try
			{
				// Cleared first so that a repeated load replaces the earlier results instead of
				// appending to them.
				mDataQ.clear();

				miniCursor=dbAdapter.fetchAllData();

				while (miniCursor.moveToNext())
				{
					DataQ dataQ=new DataQ();
					// Index 1 of DATABASE_COLUMNS supplies the position and index 2 supplies the
					// channel text.
					dataQ.setmPosition(miniCursor.getString(miniCursor.
							getColumnIndex
							(DataBaseAdapter.DATABASE_COLUMNS[1])));
					dataQ.setmChannel(miniCursor.getString(miniCursor
							.getColumnIndex
							(DataBaseAdapter.DATABASE_COLUMNS[2])));

					mDataQ.add(dataQ);
				}
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Both closes run in finally, so the cursor and the database are released even
				// when a SQLException breaks the loop; the null check covers a failure before
				// fetchAllData returns.
				if(miniCursor!=null&&!miniCursor.isClosed())
					miniCursor.close();
				
				dbAdapter.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			if(dialog.isShowing())
				dialog.cancel();

			if(mDataQ.size()>0)
			{
				setAdapter();
			}
			else
			{
				// An empty table sends the user to another page; the cast requires the host
				// activity to be a Splash.
				Toast("No Bookmarks to display, please select one.");
				((Splash)mActivity).navigateTo(0);
			}
		}
	}

	private void Toast(String msg)
	{
		Toast.makeText(mActivity.getApplicationContext(),msg,Toast.LENGTH_SHORT).
				show();
	}
}
