/*
 * Hosts five page fragments in a pager driven by a bottom navigation bar, and tells each page when
 * it becomes or stops being the visible tab. A tap on the bar selects a pager index. The pager's
 * page-change listener then calls notifyTabLeft on the old index and notifyTabEntered on the new
 * one. Both find pages by the tag the adapter gives them, so the page order must match the switch
 * cases and TabsAdapter.getItem. currentTab is the state shared by these callbacks and the resume
 * and pause hooks. EventBus messages received while started switch tabs by selecting a nav item,
 * which re-enters the same path.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainTabsFragment extends Fragment {
    /**
     * Assigned in onActivityCreated, which runs before onResume and onPause need it.
     */
    public MyApplication application;
    BottomNavigationView bottomNav;
    private TabsAdapter adapter;
    private DeactivatedViewPager pager;

    /**
     * Index of the page last announced as entered. It starts at 0 to match the pager's first page,
     * and only onPageSelected changes it.
     */
    private int currentTab = 0;
    // Builds the tag the pager adapter assigns to each page fragment.
    private String pageTag(int pagerId, int page) {
        // With a pager id of 7 and page 2 this yields "android:switcher:7:2". FragmentPagerAdapter
        // tags its pages this way when getItemId returns the position, which TabsAdapter leaves as
        // it is.
        return "android:switcher:" + pagerId + ":" + page;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs the enter actions for the current tab once the pager has made its pages,
        // while onPause runs the leave actions and marks the application inactive.
        pager.post(() -> notifyTabEntered(currentTab));
    }
    @Override
    public void onPause() {
        super.onPause();
        // Uses the same currentTab as the last enter action, so the tab left here is the one
        // entered in onResume or onPageSelected.
        notifyTabLeft(currentTab);
        application.setActive(false);
    }

    /**
     * Tells the child fragment of the given tab that it is left.
     * @param index index of the tab
     */
    void notifyTabLeft(int index) {
        // Each cast assumes the fragment under that tag has the type TabsAdapter.getItem creates
        // at that index. Tab 0 has no leave action, and out-of-range indices fall to default and
        // do nothing.
        switch (index) {
            case 0:
                break;
            case 1:
                ((MetroMapFragment2) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 1))).onTabClose();
                break;
            case 2:
                ((DiscoverFragment) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 2))).resetContent();
                break;
            case 3:
                ((RadarFragment) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 3))).stopSensing();
                break;
            case 4:
                ((AirportListFragment) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 4))).onTabClose();
                break;
            default: break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so onMessageEvent only runs while the fragment is
        // started. EventBus rejects a second register of the same subscriber, so both calls must
        // stay in these matching callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Tells the child fragment of the given tab that it is entered.
     * @param index index of the tab
     */
    void notifyTabEntered(int index) {
        // Every tab from 0 to 4 has an enter action, including index 0, whose refreshBanner has no
        // matching leave action in notifyTabLeft.
        switch (index) {
            case 0:
                ((MetroMapFragment) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 0))).refreshBanner();
                break;
            case 1:
                ((MetroMapFragment2) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 1))).scheduleRedraw();
                break;
            case 2:
                ((DiscoverFragment) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 2))).refreshContent();
                break;
            case 3:
                ((RadarFragment) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 3))).startSensing();
                break;
            case 4:
                ((AirportListFragment) getChildFragmentManager().findFragmentByTag(pageTag(R.id.container, 4))).onTabOpen();
                break;
            default: break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getApplicationContext returns the app's Application object, so this cast holds only if
        // MyApplication is the declared application class.
        application = (MyApplication) this.getContext().getApplicationContext();

        // onCreateView has already returned the inflated layout, so getView is set by this point.
        View v = getView();
        bottomNav = v.findViewById(R.id.bottomNav);

        adapter = new TabsAdapter(getChildFragmentManager());

        pager = v.findViewById(R.id.container);
        pager.setAdapter(adapter);
        // With five pages, a limit of 4 keeps every page in range of any current page. All five
        // fragments therefore stay alive, and the tag lookups in the notify methods can reach any
        // tab.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Reselecting the current page returns early, so a nav tap on the active tab
                // repeats no leave or enter action.
                if (currentTab == position) {
                    return;
                }

                // The tab being left is told first, then the newly selected tab.
                notifyTabLeft(currentTab);
                currentTab = position;
                notifyTabEntered(currentTab);

                // Entering tab 1 also broadcasts a "location" MessageEvent. This fragment receives
                // it too, but its onMessageEvent has no branch for that name.
                if (position == 1) {
                    EventBus.getDefault().post(new MessageEvent("location"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each nav item maps to one pager index without smooth scrolling, and the resulting
        // onPageSelected runs the leave and enter actions. Item ids not listed change nothing.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.NavHome:
                        pager.setCurrentItem(0, false);
                        break;
                    case R.id.NavLocation:
                        pager.setCurrentItem(1, false);
                        break;
                    case R.id.NavInfo:
                        pager.setCurrentItem(2, false);
                        break;
                    case R.id.NavRadar:
                        pager.setCurrentItem(3, false);
                        break;
                    case R.id.NavAirport:
                        pager.setCurrentItem(4, false);
                        break;

                }
                // Returning true lets the bar show the tapped item as selected, even for an id the
                // switch does not list.
                return true;
            }
        });
    }
    /**
     * ThreadMode.MAIN delivers events on the main thread, so the views can be touched directly.
     * Each branch selects a nav item rather than the pager, which keeps the bar's highlight in
     * step and routes through the listener above into onPageSelected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Without braces, only the inner if belongs to this check. For "showInfo" on any tab but
        // 2, the info item is selected and focus is cleared from the fragment's view tree.
        if (event.eventName.equals("showInfo"))
            if (pager.getCurrentItem() != 2) {
                bottomNav.setSelectedItemId(R.id.NavInfo);
                getView().clearFocus();
            }

        if (event.eventName.equals("showMap")) {
            if (pager.getCurrentItem() != 1) {
                bottomNav.setSelectedItemId(R.id.NavLocation);
                // The lookup searches this fragment's whole view tree, child pages included, for
                // the view with id userLocation.
                View userLocation = getView().findViewById(R.id.userLocation);

                userLocation.clearFocus();
            }
        }

        if (event.eventName.equals("showScheme")) {
            if (pager.getCurrentItem() != 0) {
                bottomNav.setSelectedItemId(R.id.NavHome);
            }
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.main_tabs, container, false);
    }

    /**
     * Creates each page on demand. FragmentPagerAdapter calls getItem only when no fragment exists
     * under the page's tag, so fragments restored after recreation are reused.
     */
    private static class TabsAdapter extends FragmentPagerAdapter {
        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the five cases in the notify switches and the five nav items.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            // Indices here must line up with the casts in notifyTabLeft and notifyTabEntered. For
            // example, page 3 is the RadarFragment whose sensing they start and stop.
            if (position == 0) {
                return new MetroMapFragment();
            } else if (position == 1) {
                return new MetroMapFragment2();
            } else if (position == 2) {
                return new DiscoverFragment();
            } else if (position == 3) {
                return new RadarFragment();
            } else if (position == 4) {
                return new AirportListFragment();
            }
            // Reached only for a position outside 0 to 4, which a count of 5 keeps the pager from
            // asking for.
            return new Fragment(); // Empty
        }

    }
}
