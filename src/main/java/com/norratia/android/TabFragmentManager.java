package com.norratia.android;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One stack of fragments per tab, shown in the container that ReplaceableFragment gives the tab.
 * Only the top of a stack is visible; Back pops it. A fragment that is reset reloads itself through
 * its reload() when refresh runs or when it comes back to the top.
 */
public class TabFragmentManager {
    private final FragmentManager fragmentManager;
    private final ViewPager viewPager;
    private final Map<Integer, ArrayList<Fragment>> stacks = new HashMap<Integer, ArrayList<Fragment>>();
    private final Map<Integer, Integer> containers = new HashMap<Integer, Integer>();
    private final Set<Fragment> stale = new HashSet<Fragment>();
    private ActionBar.Tab currentTab;

    public TabFragmentManager(FragmentManager fragmentManager, ViewPager viewPager) {
        this.fragmentManager = fragmentManager;
        this.viewPager = viewPager;
    }

    /** Makes fragment the bottom of the tab's stack, in the tab's container. */
    public void addFragment(int containerId, Fragment fragment, int tabIndex) {
        containers.put(tabIndex, containerId);
        ArrayList<Fragment> stack = new ArrayList<Fragment>();
        stack.add(fragment);
        stacks.put(tabIndex, stack);
        fragmentManager.beginTransaction().add(containerId, fragment).commit();
    }

    private int currentIndex() {
        return currentTab != null ? currentTab.getPosition() : viewPager.getCurrentItem();
    }

    /** Shows fragment over the current tab's top fragment. */
    public void pushFragment(Fragment fragment) {
        int tab = currentIndex();
        ArrayList<Fragment> stack = stacks.get(tab);
        if (stack == null) {
            return;
        }
        fragmentManager.beginTransaction().hide(stack.get(stack.size() - 1)).add(containers.get(tab), fragment).commit();
        stack.add(fragment);
    }

    public void showFragment(Fragment fragment) {
        pushFragment(fragment);
    }

    /** Marks the tab's fragment of that class to reload when it is next on top, or pushes a new one. */
    public void showFragment(Class<? extends Fragment> fragmentClass) {
        if (!returnToFragment(fragmentClass)) {
            try {
                pushFragment(fragmentClass.newInstance());
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Could not create " + fragmentClass.getName());
            }
        }
    }

    /** Marks every fragment of that class to reload when it is next on top; false if none. */
    public boolean returnToFragment(Class<? extends Fragment> fragmentClass) {
        boolean found = false;
        for (ArrayList<Fragment> stack : stacks.values()) {
            for (Fragment fragment : stack) {
                if (fragmentClass.isInstance(fragment)) {
                    stale.add(fragment);
                    found = true;
                }
            }
        }
        return found;
    }

    /** Pops each tab down to its fragment of that class and marks it for refresh. */
    public void resetFragment(Class<? extends Fragment> fragmentClass) {
        for (ArrayList<Fragment> stack : stacks.values()) {
            for (int i = 0; i < stack.size(); i++) {
                if (fragmentClass.isInstance(stack.get(i))) {
                    while (stack.size() > i + 1) {
                        pop(stack);
                    }
                    stale.add(stack.get(i));
                    break;
                }
            }
        }
    }

    /** Reloads every fragment marked by resetFragment, returnToFragment or showFragment. */
    public void refresh() {
        for (Fragment fragment : new ArrayList<Fragment>(stale)) {
            reload(fragment);
        }
    }

    private void reload(Fragment fragment) {
        stale.remove(fragment);
        try {
            fragment.getClass().getMethod("reload").invoke(fragment);
        } catch (NoSuchMethodException e) {
            // this fragment has nothing to reload
        } catch (Exception e) {
            Norratia.NorratiaLog.error("Reloading " + fragment.getClass().getName() + " failed: " + e);
        }
    }

    private void pop(ArrayList<Fragment> stack) {
        Fragment top = stack.remove(stack.size() - 1);
        Fragment shown = stack.get(stack.size() - 1);
        fragmentManager.beginTransaction().remove(top).show(shown).commit();
        if (stale.contains(shown)) {
            reload(shown);
        }
    }

    /** Removes the current tab's top fragment; false when only the tab's first one is left. */
    public boolean popFragment() {
        ArrayList<Fragment> stack = stacks.get(currentIndex());
        if (stack == null || stack.size() < 2) {
            return false;
        }
        pop(stack);
        return true;
    }

    public boolean handleBackPressed() {
        return popFragment();
    }

    public void selectTab(ActionBar.Tab tab) {
        currentTab = tab;
    }

    public ActionBar.Tab getCurrentTab() {
        return currentTab;
    }

    /** The fragment on top of the tab at that position, or null. */
    public Fragment getFragment(int position) {
        ArrayList<Fragment> stack = stacks.get(position);
        return stack == null ? null : stack.get(stack.size() - 1);
    }
}
