package com.velnelor.winworksshared.main;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.custom_shared.CustomViewPager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Tabbed main screen. Each action-bar tab has its own stack of fragments; the pager shows the top
 * fragment of each tab's stack. Subclasses build the tabs and each tab's root stack.
 */
public abstract class MainActivity extends FragmentActivity implements ActionBar.TabListener {

    protected ArrayList<Stack<BaseFragment>> navigationStacks;
    protected SectionsPagerAdapter mSectionsPagerAdapter;
    protected CustomViewPager mViewPager;
    protected int currentTab;
    /** A tab whose flag is false shows a stale page, which the next refresh replaces. */
    protected boolean[] _tabsAreUpToDate;
    /** Set while the activity itself selects a tab, so onTabSelected does not navigate again. */
    protected boolean _internalNavigation = false;
    /** Armed by the subclass's greetings gesture; requestGreetingsFragment consumes it. */
    protected boolean _greetingsPrepped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored by the system: the tab stacks are rebuilt from the context.
        super.onCreate(null);
        setContentView(R.layout.main_activity);
        ContextHolder.getVelnelorContext().setMainActivity(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Tabs may have been added since the vehicle or work order was restored.
        VelnelorContext context = ContextHolder.getVelnelorContext();
        if (context.vehicle != null) {
            renameTabAt(getVehicleTab(), context.vehicle.getDescription());
        }
        if (context.workOrder != null) {
            renameTabAt(getWorkOrderTab(), context.workOrder.getName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ContextHolder.getVelnelorContext().saveState(this);
    }

    /**
     * Back goes to the top fragment first; when it agrees, its tab goes back one screen, or the
     * app closes from a tab's root.
     */
    @Override
    public void onBackPressed() {
        if (navigationStacks == null || navigationStacks.get(currentTab).isEmpty()) {
            super.onBackPressed();
            return;
        }
        Stack<BaseFragment> stack = navigationStacks.get(currentTab);
        if (!stack.peek().onBackPressed()) {
            return;
        }
        if (stack.size() > 1) {
            popFragment(currentTab);
        } else {
            super.onBackPressed();
        }
    }

    /** Pushes the root fragment(s) of the tab onto its empty stack. */
    protected abstract void initTabStack(int index);

    protected abstract void initializeGreetings(ActionBar.Tab tab);

    public abstract int getHomeTab();

    public abstract int getVehicleTab();

    public abstract int getWorkOrderTab();

    /**
     * Shows the tab, selecting it in the action bar when it is not selected yet.
     */
    public void requestTab(int index) {
        currentTab = index;
        ActionBar actionBar = getActionBar();
        if (actionBar != null && actionBar.getTabCount() > index && actionBar.getSelectedNavigationIndex() != index) {
            _internalNavigation = true;
            actionBar.selectTab(actionBar.getTabAt(index));
            _internalNavigation = false;
        }
        refreshPages();
        mViewPager.setCurrentItem(index, false);
        navigationStacks.get(index).peek().onMadeVisible();
    }

    /** Shows the fragment on top of the current tab. */
    public void pushFragment(BaseFragment fragment) {
        navigationStacks.get(currentTab).push(fragment);
        _tabsAreUpToDate[currentTab] = false;
        refreshPages();
        fragment.onMadeVisible();
    }

    /**
     * Goes back to the bottom of the tab's stack; with reinitRoot the root is built anew as well.
     */
    public void popIntermediateViewsToRootForTab(int tab, boolean reinitRoot) {
        Stack<BaseFragment> stack = navigationStacks.get(tab);
        ArrayList<BaseFragment> dropped = new ArrayList<>();
        while (stack.size() > 1) {
            dropped.add(stack.pop());
        }
        if (reinitRoot) {
            dropped.add(stack.pop());
            initTabStack(tab);
        }
        _tabsAreUpToDate[tab] = false;
        refreshPages();
        removeFragments(dropped);
        if (tab == currentTab) {
            stack.peek().onMadeVisible();
        }
    }

    /**
     * Builds the tab's stack anew from the context. The tab being shown keeps its screens, since
     * the user is navigating in it.
     */
    public void resetTab(int tab) {
        if (tab == currentTab || navigationStacks == null) {
            return;
        }
        ArrayList<BaseFragment> dropped = new ArrayList<>(navigationStacks.get(tab));
        navigationStacks.get(tab).clear();
        initTabStack(tab);
        _tabsAreUpToDate[tab] = false;
        refreshPages();
        removeFragments(dropped);
    }

    public void renameTabAt(int index, String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null || actionBar.getTabCount() <= index) {
            return;
        }
        ActionBar.Tab tab = actionBar.getTabAt(index);
        View customView = tab.getCustomView();
        if (customView != null) {
            ((TextView) customView.findViewById(R.id.tab_title)).setText(title);
        } else {
            tab.setText(title);
        }
    }

    /**
     * Opens the greetings screen when the gesture armed it; returns whether it did.
     */
    public boolean requestGreetingsFragment() {
        if (!_greetingsPrepped) {
            return false;
        }
        _greetingsPrepped = false;
        pushFragment(GreetingsFragment.newInstance());
        return true;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    private void popFragment(int tab) {
        ArrayList<BaseFragment> dropped = new ArrayList<>();
        dropped.add(navigationStacks.get(tab).pop());
        _tabsAreUpToDate[tab] = false;
        refreshPages();
        removeFragments(dropped);
        navigationStacks.get(tab).peek().onMadeVisible();
    }

    /** Replaces the pages of the tabs that are not up to date. */
    private void refreshPages() {
        if (mSectionsPagerAdapter == null) {
            return;
        }
        mSectionsPagerAdapter.notifyDataSetChanged();
        for (int i = 0; i < _tabsAreUpToDate.length; i++) {
            _tabsAreUpToDate[i] = true;
        }
    }

    /** Drops fragments that left their stacks; the pager has already taken them off screen. */
    private void removeFragments(ArrayList<BaseFragment> fragments) {
        FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment.getFragmentManager() == fm) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * One page per tab, showing the top of that tab's stack. Each fragment gets its own item id,
     * so the pager never mistakes a new screen for one it showed before.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final Map<Fragment, Long> _itemIds = new IdentityHashMap<>();
        private long _nextItemId = 0;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return navigationStacks.get(position).peek();
        }

        @Override
        public long getItemId(int position) {
            Fragment top = getItem(position);
            Long id = _itemIds.get(top);
            if (id == null) {
                id = _nextItemId++;
                _itemIds.put(top, id);
            }
            return id;
        }

        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < navigationStacks.size(); i++) {
                if (navigationStacks.get(i).peek() == object) {
                    return _tabsAreUpToDate[i] ? i : POSITION_NONE;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return navigationStacks.size();
        }
    }
}
