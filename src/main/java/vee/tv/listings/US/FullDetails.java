/*
 * Shows one programme's time and title, passed in as Intent extras, and tries to fetch a matching
 * picture from Google's AJAX image search, with a banner ad below. onCreate fills the text views,
 * URL-encodes the trimmed title as the query, adds the device's first non-loopback IPv4 address as
 * userip, and starts GetURL. GetURL downloads the response on a background thread, takes the first
 * result's unescapedUrl, and hands it to UrlImageViewHelper for detailImg. A failed download shows
 * a toast and closes the activity. The ad view follows the activity lifecycle through onPause,
 * onResume and onDestroy.
 */
package vee.tv.listings.US;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

import vee.tv.listings.US.back.GetDataURL;

@SuppressLint("DefaultLocale")
public class FullDetails extends FragmentActivity
{
	/**
	 * Set in onCreate before GetURL starts, because onPostExecute loads the picture into it.
	 */
	ImageView detailImg;

	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		Intent mIntent=getIntent();

		if(mIntent==null)
		{
			endit();
		}

		String mTime=mIntent.getStringExtra("TIME");
		String mProgramme=mIntent.getStringExtra("PROGRAMME");

		detailImg=(ImageView)findViewById(R.id.detail_img);

		TextView time=(TextView)findViewById(R.id.detail_time);
		TextView programme=(TextView)findViewById(R.id.detail_nom);

		time.setText(Html.fromHtml(mTime));
		programme.setText(Html.fromHtml(mProgramme));

		//Google Image Search
		String q;

		try
		{
			// Encoding makes spaces and symbols safe in the query, e.g. "Evening News" becomes
			// Evening+News; the raw title is used if UTF-8 is unsupported.
			q=URLEncoder.encode(mProgramme.trim(),"UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			q=mProgramme;
			e.printStackTrace();
		}

		new GetURL().execute("http://ajax.googleapis.com/ajax/services/"+
				"search/images?v=1.0&userip="+
				getIPAddress()+
				"&q="+q);

		setAds();
	}

	private void endit()
	{
		Toast("Sorry, unable to get further details");
		finish();
	}

	private void setAds()
	{
		mAdView=(AdView)findViewById(R.id.adView);

		// The ad view is made visible only after an ad has actually loaded.
		mAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();

				mAdView.setVisibility(View.VISIBLE);
			}
		});

		AdRequest adRequest=new AdRequest.Builder().build();

		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onPause()
	{
		// The ad is paused before the activity pauses, resumed after it resumes, and destroyed
		// before it is destroyed.
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mAdView.resume();
	}

	@Override
	protected void onDestroy()
	{
		mAdView.destroy();
		super.onDestroy();
	}

	public class GetURL extends AsyncTask<String,Integer,String>
	{
		ProgressDialog dialog;
		/**
		 * Read at construction so that onPreExecute can pin the current orientation until
		 * onPostExecute restores SCREEN_ORIENTATION_USER.
		 */
		int currentOrientation=FullDetails.this.getResources()
				.getConfiguration().orientation;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if(currentOrientation==Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation
						(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation
						(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			dialog=new ProgressDialog(FullDetails.this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getApplicationContext().
					getString(R.string.loading_));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String result=GetDataURL.get(params[0]);

			if(result!=null)
			{
				// Only a downloaded response is parsed; a null passes straight through to the
				// failure branch.
				result=getParsedImageURL(result);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			setRequestedOrientation
			(ActivityInfo.SCREEN_ORIENTATION_USER);

			if(dialog.isShowing())
				dialog.cancel();

			if(result!=null)
			{
				// The library fetches the picture itself and sets it on detailImg.
				UrlImageViewHelper.setUrlDrawable(detailImg,result);
			}
			else
			{
				Toast(getApplicationContext().
						getString(R.string.check_internet_connection));
				endit();
			}
		}
	}

	private void Toast(String msg)
	{
		Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
	}

	/**
	 * Walks the interfaces in enumeration order and returns the first non-loopback address that is
	 * IPv4; uppercasing leaves dotted digits unchanged.
	 */
	public String getIPAddress()
	{
		try
		{
			List<NetworkInterface> interfaces=Collections
					.list(NetworkInterface.getNetworkInterfaces());

			for(NetworkInterface intf:interfaces)
			{
				List<InetAddress> addrs=
						Collections.list(intf.getInetAddresses());

				for(InetAddress addr:addrs)
				{
					if(!addr.isLoopbackAddress())
					{
						String sAddr=addr.getHostAddress().
								toUpperCase(Locale.US);

						boolean isIPv4=InetAddressUtils.isIPv4Address(sAddr);

						if(isIPv4)
						{
							return sAddr;
						}
					}
				}
			}
		}
		catch(Exception e)
		{

		}

		// Reached when no IPv4 address qualifies or when enumeration throws, including when
		// getNetworkInterfaces returns null.
		return "127.0.0.0";
	}

	public String getParsedImageURL(String result)
	{
		// The fixed fallback URL is returned whenever the JSON has the wrong shape or an empty
		// results array, since getJSONObject(0) then throws.
		String URL="http://www.google.com/images/srpr/logo11w.png";

		try
		{
			JSONObject object=new JSONObject(result);

			// Follows responseData, then results[0], then unescapedUrl.
			URL=object.getJSONObject("responseData").
					getJSONArray("results").getJSONObject(0).
					getString("unescapedUrl");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return URL;
	}
}
