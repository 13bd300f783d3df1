/*
 * Launcher activity that shows one fragment in the content area and lets its two menu items swap
 * it.
 */
package vee.tv.listings.US;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher. Shows one screen at a time: 0 is the channel list (FragTelevision), 1 is the
 * bookmarks (FragBookmarks); the options menu switches between them.
 */
public class Splash extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After a rotation the fragment manager brings the shown screen back by itself.
		if(savedInstanceState==null)
			navigateTo(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item ids 0 and 1 double as the screen numbers that navigateTo takes, so
		// onOptionsItemSelected passes the id straight through.
		menu.add(Menu.NONE,0,0,R.string.channels);
		menu.add(Menu.NONE,1,1,R.string.bookmarks);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		navigateTo(item.getItemId());
		return true;
	}

	public void navigateTo(int screen)
	{
		// Any number other than 1, unknown ids included, gives the channel list.
		Fragment fragment=screen==1 ? new FragBookmarks() : new FragTelevision();

		// replace drops whatever fragment fills the content view. No back stack entry is added, so
		// back leaves the activity instead of returning to the previous screen.
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content,fragment).commit();
	}
}
