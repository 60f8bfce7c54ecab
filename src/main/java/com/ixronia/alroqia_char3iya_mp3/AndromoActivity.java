/*
 * Subclasses supply their layout through the abstract setContentView() and shape the shared
 * onCreate by overriding the hook methods isToolbarEnabled, isParentReachable, isDetailActivity
 * and getParentClassNamesArray. NavigationHelper reads those same hooks to decide whether up
 * navigation makes sense. When the up button is enabled, pressing it just finishes the screen.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's layout before the subclass looks its
 * views up, puts the toolbar in place as the action bar and shows the up arrow when a parent can
 * be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Decides whether an activity can navigate up: a detail screen always can, another screen only
	 * when its parent class list names a class other than its own.
	 */
	public static class NavigationHelper
	{
		/**
		 * Returns true at the first parent entry that is not this activity's own class, so an
		 * empty array, or one naming only this class, gives false; for class package.A, ["A"]
		 * gives false and ["A","B"] gives true.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style)
		{
			if (activity.isDetailActivity())
			{
				return true;
			}
			String prefix = activity.getPackageName() + ".";
			for (String className : activity.getParentClassNamesArray())
			{
				if (!activity.getClass().getName().equals(prefix + className))
				{
					return true;
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Called with the toolbar's title and body text colours once they are known; -1 means none.
	 */
	protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor)
	{
	}

	/**
	 * Runs once the first layout pass has been posted, so ads load after the screen shows.
	 */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ConnectivityChecker.init(getApplicationContext());
		// The layout must be set here, before findViewById, or the toolbar lookup below finds
		// nothing.
		setContentView();

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		// The base isParentReachable returns false, so the up arrow shows only for subclasses that
		// override it.
		if (actionBar != null && isParentReachable())
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Posting to the decor view defers onDelayedAdLoad until the main thread has finished
		// onCreate and the work queued ahead of it.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId)
	{
		// Without a support action bar, the title is set on the activity itself.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(resId);
		}
		else
		{
			setTitle(resId);
		}
	}

	/**
	 * The subclass has inflated its own items into the menu; the base adds none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
	{
		// The menu shows when the framework's default says so or when the caller forces it with
		// showMenu.
		return super.onCreateOptionsMenu(menu) || showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up with a reachable parent finishes this screen, which returns to whatever is below it
		// on the back stack rather than starting the parent.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
