package com.norratia.android;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Hosts the tabbed screen. The static mode set in onCreate drives tab order, page count, fragments
 * and titles, so tabPositions, connectionRequiredTabs, getItem and getPageTitle must all agree on
 * one order.
 */
public class NorratiaActivity extends android.support.v4.app.FragmentActivity
{
  /**
   * Maps each localized tab title to its pager position. It is filled in onCreate, and
   * PagingTabListener reads it to find the watch tab.
   */
  static HashMap<String, Integer> tabPositions = new HashMap();
  static HashSet<Integer> connectionRequiredTabs = new HashSet();
  static String watchTitle;
  static String profileTitle;
  private static String shareTitle;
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
    // The tab fragment manager gets first chance at Back. The default behaviour, which can finish
    // the activity, runs only when the manager does not consume the event.
    if (!(this.tabFragmentManager.handleBackPressed()))
    {
      super.onBackPressed();
      return;
    }
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setRequestedOrientation(Norratia.getOrientation());
    // 1024 is FLAG_FULLSCREEN and feature 8 is the action bar. requestFeature must come before
    // setContentView, or the window rejects it.
    getWindow().setFlags(1024, 1024);
    getWindow().requestFeature(8);
    setContentView(Norratia.getResourceId("layout", "z_norratia_activity"));
    // A missing "mode" extra gives -1, which matches neither branch. Then no titles are mapped,
    // getCount returns 0, and only the Close tab is added.
    int i = getIntent().getExtras().getInt("mode", -1);
    mode = i;
    String str1 = Norratia.getLocalizedString("norratiaShare");
    shareTitle = str1;
    String str2 = Norratia.getLocalizedString("norratiaWatch");
    watchTitle = str2;
    String str3 = Norratia.getLocalizedString("norratiaProfile");
    profileTitle = str3;
    // Mode 0 orders the tabs share, watch, profile. Mode 1 drops share, so watch is 0 and profile
    // is 1. Watch and profile always need a connection; share never does.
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
    // Mode 2 is NAVIGATION_MODE_TABS, which the addTab calls below need.
    actionBar.setNavigationMode(2);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(false);

    AppSectionsPagerAdapter localAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
    pagerAdapter = localAppSectionsPagerAdapter;
    viewPager = ((CustomViewPager)findViewById(Norratia.getResourceId("id", "pager")));
    CustomViewPager localCustomViewPager = viewPager;
    int j = 2;
    // There are at most three pages, so a limit of two keeps every page alive once created, and
    // switching tabs does not rebuild fragments.
    localCustomViewPager.setOffscreenPageLimit(j);
    CustomViewPager localCustomViewPager1 = viewPager;
    AppSectionsPagerAdapter localAppSectionsPagerAdapter2 = pagerAdapter;
    localCustomViewPager1.setAdapter(localAppSectionsPagerAdapter2);
    CustomViewPager localCustomViewPager2 = viewPager;

    // keeps the selected action bar tab in step with the visible page
    localCustomViewPager2.setOnPageChangeListener(new android.support.v4.view.ViewPager.SimpleOnPageChangeListener()
      {
        public final void onPageSelected(int position)
        {
          actionBar.setSelectedNavigationItem(position);
        }
      });
    Norratia.NorratiaLog.debug("Initializing mTabFragmentManager...");
    // This must exist before tabs are added. The first added tab becomes selected, and
    // PagingTabListener.onTabSelected reads tabFragmentManager.
    TabFragmentManager localTabFragmentManager = new TabFragmentManager(getSupportFragmentManager(), viewPager);
    tabFragmentManager = localTabFragmentManager;
    int k = 0;
    int i1 = pagerAdapter.getCount();
    // One tab per pager page, added in pager order, so a tab's position equals its page index.
    while (k < i1)
    {
      PagingTabListener localPagingTabListener = new PagingTabListener();
      AppSectionsPagerAdapter localAppSectionsPagerAdapter3 = pagerAdapter;
      CharSequence localCharSequence3 = localAppSectionsPagerAdapter3.getPageTitle(k);
      ActionBar.Tab localTab1 = actionBar.newTab().setText(localCharSequence3).setTabListener(localPagingTabListener);
      actionBar.addTab(localTab1);
      ++k;
    }

    // The Close tab is added last, so its position lies past every page index. Selecting it
    // finishes the activity instead of moving the pager.
    ActionBar.TabListener local2 = new ActionBar.TabListener()
      {
        public void onTabReselected(ActionBar.Tab paramTab, FragmentTransaction paramFragmentTransaction) {}

        public void onTabSelected(ActionBar.Tab paramTab, FragmentTransaction paramFragmentTransaction)
        {
          NorratiaActivity.this.finish();
        }

        public void onTabUnselected(ActionBar.Tab paramTab, FragmentTransaction paramFragmentTransaction)
        {
        }
      };

    CharSequence localCharSequence5 = Norratia.getLocalizedString("norratiaClose");
    ActionBar.Tab localTab2 = actionBar.newTab().setText(localCharSequence5).setTabListener(local2);
    actionBar.addTab(localTab2);
    Norratia.notifyViewDidAppear();
  }

  protected void onDestroy()
  {
    super.onDestroy();
    Norratia.notifyViewDidDisappear();
  }

  public static class AppSectionsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
  {
    public AppSectionsPagerAdapter(android.support.v4.app.FragmentManager paramFragmentManager)
    {
      super(paramFragmentManager);
    }

    /**
     * 3 pages in mode 0, 2 in mode 1, and 0 for any other mode.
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
     * Must match getPageTitle. Mode 0: 0 is share, 1 is watch ("type" 0), 2 is profile ("type" 1).
     * Mode 1: 1 is profile and any other index is watch. An unknown mode returns null.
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

    public CharSequence getPageTitle(int i)
    {
      // An unknown mode returns "". In mode 0, any index other than 1 or 2 falls back to the share
      // title.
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
    private HashSet<Integer> pagingDisabledPositions = new HashSet();
    private NorratiaActivity activity = NorratiaActivity.this;

    /**
     * Only the watch tab's position disables paging. This relies on onCreate having mapped the
     * watch title, which modes 0 and 1 both do.
     */
    public PagingTabListener()
    {
      Integer localInteger1 = (Integer)NorratiaActivity.tabPositions.get(NorratiaActivity.watchTitle);
      int i = localInteger1.intValue();
      this.pagingDisabledPositions.add(i);
    }

    public final void onTabReselected(ActionBar.Tab paramTab, FragmentTransaction paramFragmentTransaction)
    {
    }

    public final void onTabSelected(ActionBar.Tab paramTab, FragmentTransaction paramFragmentTransaction)
    {
      Norratia.NorratiaLog.debug("onTabSelected");
      NorratiaActivity localNorratiaActivity = this.activity;
      CustomViewPager localCustomViewPager = localNorratiaActivity.viewPager;
      int i = paramTab.getPosition();
      localCustomViewPager.setCurrentItem(i);
      TabFragmentManager localTabFragmentManager = this.activity.tabFragmentManager;
      localTabFragmentManager.selectTab(paramTab);
      HashSet<Integer> localHashSet = NorratiaActivity.connectionRequiredTabs;
      int j = paramTab.getPosition();
      Integer localInteger = Integer.valueOf(j);
      // A connection-required tab while offline shows the dialog and leaves paging as it was.
      // Otherwise the watch tab turns paging off and every other tab turns it on.
      if ((localHashSet.contains(localInteger)) && (!Connectivity.isConnected(this.activity)))
      {
        NoConnectionDialog localNoConnectionDialog = new NoConnectionDialog();
        android.app.FragmentManager localFragmentManager = this.activity.getFragmentManager();
        String str = null;
        localNoConnectionDialog.show(localFragmentManager, str);
      }
      else if (this.pagingDisabledPositions.contains(Integer.valueOf(paramTab.getPosition())))
      {
        CustomViewPager localCustomViewPager2 = this.activity.viewPager;
        localCustomViewPager2.setPagingEnabled(false);
      }
      else
      {
        CustomViewPager localCustomViewPager1 = this.activity.viewPager;
        localCustomViewPager1.setPagingEnabled(true);
      }
    }

    public final void onTabUnselected(ActionBar.Tab paramTab, FragmentTransaction paramFragmentTransaction)
    {
      // Pauses the leaving tab's player so it does not keep playing behind another tab. canPause
      // guards the call.
      android.support.v4.app.Fragment localFragment = this.activity.tabFragmentManager.getFragment(paramTab.getPosition());
      if (localFragment != null)
      {
        if (localFragment instanceof PlayerFragment) {
          PlayerFragment localPlayerFragment = (PlayerFragment)localFragment;
          boolean bool1 = localPlayerFragment.player.canPause();
          if (bool1)
          {
            VideoPlayer localVideoPlayer = localPlayerFragment.player;
            localVideoPlayer.pause();
          }
        }
      }
    }
  }
}
