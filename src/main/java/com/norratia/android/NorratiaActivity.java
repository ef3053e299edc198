/*
 * Hosts a tabbed pager of share, watch and profile screens plus a close tab, with the layout
 * picked by the integer "mode" intent extra. onCreate fills static maps of tab titles to positions
 * and the set of positions that need a network connection, then builds the pager adapter, the
 * action bar tabs and the TabFragmentManager. AppSectionsPagerAdapter reads the static mode and
 * title fields to decide the page count, the fragment and the title for each position, so onCreate
 * must set them before the adapter is used. Swiping a page selects the matching tab, and selecting
 * a tab moves the pager, checks connectivity and turns swiping on or off.
 */
package com.norratia.android;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.HashSet;

public class NorratiaActivity extends android.support.v4.app.FragmentActivity
{
  /**
   * Static so the adapter and the tab listener can read it without an activity reference; it is
   * keyed by localized title, e.g. in mode 1 watch maps to 0 and profile to 1.
   */
  static HashMap<String, Integer> tabPositions = new HashMap();
  static HashSet<Integer> connectionRequiredTabs = new HashSet();
  static String watchTitle;
  static String profileTitle;
  private static String shareTitle;
  /**
   * 0 gives three pages and 1 gives two; any other value, including the -1 default when the extra
   * is absent, gives none.
   */
  static int mode;
  TabFragmentManager tabFragmentManager;
  CustomViewPager viewPager;
  private AppSectionsPagerAdapter pagerAdapter;

  public TabFragmentManager getTabFragmentManager()
  {
    return this.tabFragmentManager;
  }

  public void onBackPressed()
  {
    Norratia.NorratiaLog.debug("onBackPressed");
    // The activity handles back itself only when the tab manager reports that it did not consume
    // the press.
    if (!(this.tabFragmentManager.handleBackPressed()))
    {
      super.onBackPressed();
      return;
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(Norratia.getOrientation());
    // requestFeature must come before setContentView, or the window rejects it.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    setContentView(Norratia.getResourceId("layout", "z_norratia_activity"));
    mode = getIntent().getExtras().getInt("mode", -1);
    shareTitle = Norratia.getLocalizedString("norratiaShare");
    watchTitle = Norratia.getLocalizedString("norratiaWatch");
    profileTitle = Norratia.getLocalizedString("norratiaProfile");
    // Cleared on each creation so positions from an earlier mode do not remain.
    connectionRequiredTabs.clear();
    if (mode == 0)
    {
      tabPositions.put(shareTitle, Integer.valueOf(0));
      tabPositions.put(watchTitle, Integer.valueOf(1));
      tabPositions.put(profileTitle, Integer.valueOf(2));
      connectionRequiredTabs.add(Integer.valueOf(1));
      connectionRequiredTabs.add(Integer.valueOf(2));
    }
    else if (mode == 1)
    {
      tabPositions.put(watchTitle, Integer.valueOf(0));
      tabPositions.put(profileTitle, Integer.valueOf(1));
      connectionRequiredTabs.add(Integer.valueOf(0));
      connectionRequiredTabs.add(Integer.valueOf(1));
    }

    final ActionBar actionBar = getActionBar();
    // The addTab calls below need tab navigation.
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(false);

    pagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
    viewPager = (CustomViewPager) findViewById(Norratia.getResourceId("id", "pager"));
    // A limit of two keeps every page of the three-page mode alive once it has been created.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(pagerAdapter);

    // keeps the selected action bar tab in step with the visible page
    viewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.SimpleOnPageChangeListener()
      {
        public final void onPageSelected(int position)
        {
          actionBar.setSelectedNavigationItem(position);
        }
      });
    Norratia.NorratiaLog.debug("Initializing mTabFragmentManager...");
    tabFragmentManager = new TabFragmentManager(getSupportFragmentManager(), viewPager);
    // One tab per page, so tab index equals page index; each tab gets its own PagingTabListener.
    for (int position = 0; position < pagerAdapter.getCount(); ++position)
    {
      actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(position)).setTabListener(new PagingTabListener()));
    }

    ActionBar.TabListener closeTabListener = new ActionBar.TabListener()
      {
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {}

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
        {
          NorratiaActivity.this.finish();
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
        {
        }
      };

    // Added after the page tabs, so its position lies past the last page; selecting it ends the
    // activity.
    actionBar.addTab(actionBar.newTab().setText(Norratia.getLocalizedString("norratiaClose")).setTabListener(closeTabListener));
    // Paired with notifyViewDidDisappear in onDestroy.
    Norratia.notifyViewDidAppear();
  }

  protected void onDestroy()
  {
    super.onDestroy();
    Norratia.notifyViewDidDisappear();
  }

  public static class AppSectionsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
  {
    public AppSectionsPagerAdapter(android.support.v4.app.FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }

    /**
     * Mode 0 gives 3 and mode 1 gives 2; anything else gives 0, so only the Close tab is created.
     */
    public int getCount()
    {
      int count = 0;
      if (NorratiaActivity.mode == 0)
      {
        count = 3;
      }
      else if (NorratiaActivity.mode == 1)
      {
        count = 2;
      }
      return count;
    }

    /**
     * Trace: mode 0 maps position 1 to watch (type 0), 2 to profile (type 1) and every other
     * position to share; mode 1 maps 1 to profile and every other position to watch. Any other
     * mode returns null. This mapping must stay in step with getPageTitle and tabPositions.
     */
    public android.support.v4.app.Fragment getItem(int i)
    {
      android.support.v4.app.Fragment localTabContentFragment = null;
      Bundle localBundle = new Bundle();
      if (NorratiaActivity.mode == 0)
      {
        if (i != 1)
        {
          if (i == 2)
          {
            Norratia.NorratiaLog.debug("Creating new profile fragment.");
            localTabContentFragment = new ReplaceableFragment();
            localBundle.putInt("type", 1);
            localTabContentFragment.setArguments(localBundle);
          } else {
            Norratia.NorratiaLog.debug("Creating new share fragment.");
            localTabContentFragment = new ShareFragment();
          }
        }
        else
        {
          Norratia.NorratiaLog.debug("Creating new watch fragment.");
          localTabContentFragment = new ReplaceableFragment();
          localBundle.putInt("type", 0);
          localTabContentFragment.setArguments(localBundle);
        }
      }
      else if (NorratiaActivity.mode == 1)
      {
        if (i != 1)
        {
          localTabContentFragment = new ReplaceableFragment();
          localBundle.putInt("type", 0);
          localTabContentFragment.setArguments(localBundle);
        }
        else
        {
          localTabContentFragment = new ReplaceableFragment();
          localBundle.putInt("type", 1);
          localTabContentFragment.setArguments(localBundle);
        }
      }
      return localTabContentFragment;
    }

    /**
     * Uses the same position mapping as getItem and returns the empty string for an unknown mode.
     */
    public CharSequence getPageTitle(int i)
    {
      CharSequence localObject = "";
      if (NorratiaActivity.mode == 0)
      {
        if (i != 1)
        {
          if (i == 2)
          {
            localObject = NorratiaActivity.profileTitle;
          } else {
            localObject = NorratiaActivity.shareTitle;
          }
        } else {
          localObject = NorratiaActivity.watchTitle;
        }
      } else if (NorratiaActivity.mode == 1) {
        if (i != 1)
        {
          localObject = NorratiaActivity.watchTitle;
        } else {
          localObject = NorratiaActivity.profileTitle;
        }
      }
      return localObject;
    }
  }

  final class PagingTabListener implements ActionBar.TabListener
  {
    /**
     * Positions where swiping is turned off; only the watch tab's position is added.
     */
    private HashSet<Integer> pagingDisabledPositions = new HashSet();
    private NorratiaActivity activity = NorratiaActivity.this;

    public PagingTabListener()
    {
      this.pagingDisabledPositions.add(NorratiaActivity.tabPositions.get(NorratiaActivity.watchTitle));
    }

    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
    {
    }

    /**
     * Moves the pager first, then lets the tab manager update. When the tab needs a connection and
     * there is none, a dialog is shown and the paging setting stays as it was; otherwise swiping
     * is off for the watch position and on everywhere else.
     */
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
    {
      Norratia.NorratiaLog.debug("onTabSelected");
      this.activity.viewPager.setCurrentItem(tab.getPosition());
      this.activity.tabFragmentManager.selectTab(tab);
      if (NorratiaActivity.connectionRequiredTabs.contains(tab.getPosition()) && !Connectivity.isConnected(this.activity))
      {
        new NoConnectionDialog().show(this.activity.getFragmentManager(), null);
      }
      else if (this.pagingDisabledPositions.contains(tab.getPosition()))
      {
        this.activity.viewPager.setPagingEnabled(false);
      }
      else
      {
        this.activity.viewPager.setPagingEnabled(true);
      }
    }

    /**
     * A player fragment on the tab being left is paused when the player allows pausing.
     */
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
    {
      android.support.v4.app.Fragment fragment = this.activity.tabFragmentManager.getFragment(tab.getPosition());
      if (fragment instanceof PlayerFragment)
      {
        PlayerFragment playerFragment = (PlayerFragment) fragment;
        if (playerFragment.player.canPause())
        {
          playerFragment.player.pause();
        }
      }
    }
  }
}
