/*
 * Manages a route-results panel that animates its own height and hosts two ViewPagers over
 * MyApplication.routes: detailed MapFragment pages and compact InfoFragment summaries. setup must
 * run first, because it finds the pagers, builds both adapters and fixes the 80dp collapsed height
 * that collapse, expand and resetAndCollapse use. The chosen page lives in the static
 * MyApplication.selectedRoute and is announced on EventBus as "routePage.N". selectPage moves both
 * pagers while suppressPageEvents mutes their listeners. A vertical drag on the info pager resizes
 * the panel and snaps it open on release, and the fragments exchange state through EventBus and
 * static MyApplication fields.
 */
package com.dordafen.metro;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideDownView extends RelativeLayout {
    /**
     * Raised by selectPage while it moves both pagers in code. Both onPageSelected listeners then
     * return early, so they neither rewrite selectedRoute nor post another routePage event.
     */
    public boolean suppressPageEvents = false;

    private Fragment parentFragment;
    private MyPager mapPager;
    private MyPager infoPager;
    private MapPagerAdapter mapAdapter;
    private InfoPagerAdapter infoAdapter;
    /**
     * Pixel height that collapse and resetAndCollapse animate to, set in setup from 80dp; expand
     * and the drag release add the container's height to it. It stays zero until setup runs.
     */
    private float collapsedHeight;
    // Height of the view when a vertical drag started
    float savedHeight;
    private View headerView;
    /**
     * Its current height is added to collapsedHeight to get the expanded target, so the open size
     * follows the container at the moment of expanding.
     */
    FrameLayout container;
    /**
     * Static reference to the instance most recently set up. MapFragment reads its width to size
     * every row it adds, so setup must have run before any map page builds its view.
     */
    static View currentView;
    /**
     * Application object cached statically in setup. MapFragment uses it to get localized and
     * alternate station and line names.
     */
    private static MyApplication app;
    public SlideDownView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Animates from the current height to collapsedHeight over 500 ms. OvershootInterpolator with
     * tension 1 carries the value slightly past the target before it settles.
     */
    void collapse() {
        int finalHeight = (int) collapsedHeight;
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(this), getHeight(), finalHeight);
        valueAnimator.setDuration(500);
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator(1f);
        valueAnimator.setInterpolator(overshootInterpolator);
        valueAnimator.start();
    }

    /**
     * Both adapters return POSITION_NONE from getItemPosition, so this makes each pager drop and
     * recreate every page from the current MyApplication.routes.
     */
    void refreshAdapters(){
        infoAdapter.notifyDataSetChanged();
        mapAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the pages the same way as refreshAdapters, then shrinks the panel to height 0 over
     * 300 ms at a constant rate, hiding it completely instead of leaving the collapsed strip.
     */
    void hideAndRefresh() {
        infoAdapter.notifyDataSetChanged();
        mapAdapter.notifyDataSetChanged();
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(this), getHeight(), 0);
        valueAnimator.setDuration(300);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        valueAnimator.setInterpolator(linearInterpolator);
        valueAnimator.start();
    }
    /**
     * Call once after inflation and before any other method here, since all of them use the
     * pagers, adapters or collapsedHeight set below. Both adapters use the parent fragment's child
     * FragmentManager, so the page fragments follow that fragment's lifecycle. isMap is passed to
     * every MapFragment page and decides the label and event of its switch button.
     */
    public void setup(FrameLayout container, Fragment parentFragment, boolean isMap){

        // Stored before the pagers get adapters, so MapFragment pages created after this point can
        // read this instance's width.
        currentView = this;
        headerView = findViewById(R.id.lytHead);
        this.container = container;
        this.parentFragment = parentFragment;
        app =  (MyApplication)getContext().getApplicationContext();
        mapPager = findViewById(R.id.pager);
        mapAdapter = new MapPagerAdapter(parentFragment.getChildFragmentManager(), isMap);
        mapPager.setAdapter(mapAdapter);
        // 80dp converted to pixels, e.g. 80 × 2.0 = 160 px on a display with density 2.0.
        collapsedHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 80f, getResources().getDisplayMetrics());
        mapPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                if (suppressPageEvents) return;

                // Only a real change is recorded. The event is then posted 300 ms later through a
                // Handler on the current thread's Looper, and its name carries the index, e.g.
                // selecting page 2 posts "routePage.2".
                if (MyApplication.selectedRoute != position) {
                    MyApplication.selectedRoute = position;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("routePage." + position));
                        }
                    }, 300);

                }
            }
        });
        // Tells each page's DiagramView how far the pager has moved away from its current page.
        // With a 1080 px wide pager on item 1, scrollX 1350 gives 1350 − 1080 = 270, and a settled
        // pager gives 0.
        mapPager.setCustomScrollChangeListener(new MyPager.ScrollChangeListener() {
            @Override
            public void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                for (int i = 0; i < mapPager.getChildCount(); i++) {
                    DiagramView diagramView = mapPager.getChildAt(i).findViewById(R.id.diagram);
                    diagramView.setScrolledBy(scrollX - mapPager.getCurrentItem() * mapPager.getWidth());
                }
            }
        });
        // Uses the same child FragmentManager and the same route list as the map adapter, so both
        // pagers have the same page count and index i refers to route i in each.
        infoAdapter = new InfoPagerAdapter(parentFragment.getChildFragmentManager());
        infoPager = findViewById(R.id.infopager);
        infoPager.setAdapter(infoAdapter);
        infoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                if (suppressPageEvents) return;

                // Same handling as the map pager, so a swipe in either pager updates selectedRoute
                // and announces the page after the same 300 ms delay.
                if (MyApplication.selectedRoute != position) {
                    MyApplication.selectedRoute = position;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("routePage." + position));
                        }
                    }, 300);

                }
            }
        });
        infoPager.setCustomScrollChangeListener(new MyPager.ScrollChangeListener() {
            @Override
            public void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d("tsx", "onScrollChange: " + scrollX);
                // Same offset calculation as the map pager, applied to the DiagramViews of the
                // info pages.
                for (int i = 0; i < infoPager.getChildCount(); i++) {
                    DiagramView diagramView = infoPager.getChildAt(i).findViewById(R.id.diagram);
                    diagramView.setScrolledBy(scrollX - infoPager.getCurrentItem() * infoPager.getWidth());
                }
            }
        });

        // Turns vertical drags on the info pager into resizing of the whole panel. A gesture is
        // classified once its travel passes slop. In a vertical drag the height becomes the start
        // height plus the finger's travel, and the listener returns true to consume the events. A
        // horizontal drag returns false, so the pager can still swipe.
        infoPager.setOnTouchListener(new OnTouchListener() {
            // Raw screen coordinates stay fixed while this view's own height changes under the
            // finger, so the travel is measured independently of the resize.
            float downY = 0, downX = 0, lastY = 0, lastX = 0;
            boolean movedDown = false;
            // Only an initial value; every ACTION_DOWN replaces it with 20dp in pixels.
            float slop = 100;
            // Detected type: 0 - undefined, 1 - vertical, 2 - horizontal
            int state = 0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                float dX = motionEvent.getRawX() - downX;
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = motionEvent.getRawY();
                        lastY = motionEvent.getRawY();
                        downX = motionEvent.getRawX();
                        lastX = motionEvent.getRawX();
                        // The height at touch-down is the base for every ACTION_MOVE resize, so
                        // the drag is measured from where the finger started rather than added up
                        // step by step.
                        savedHeight = getHeight();
                        state = 0;

                        // 20dp in pixels, e.g. 60 px at density 3.0.
                        slop = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
                        // state has just been reset to 0, so ACTION_DOWN always returns false and
                        // the pager still receives the start of the gesture.
                        result = (state == 1);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // A gesture never classified (state 0) and a vertical drag both snap the
                        // panel open to collapsedHeight plus the container height and post
                        // "slidedown". A horizontal swipe (state 2) leaves the height alone. An
                        // upward drag also ends expanded, because the target does not depend on
                        // direction.
                        if (state == 1 || state == 0){
                            int finalHeight = (int) (collapsedHeight + container.getHeight());
                            ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(SlideDownView.this), getHeight(), finalHeight);
                            valueAnimator.setDuration(500);
                            OvershootInterpolator overshootInterpolator = new OvershootInterpolator(1f);
                            valueAnimator.setInterpolator(overshootInterpolator);
                            valueAnimator.start();

                            EventBus.getDefault().post(new MessageEvent("slidedown"));


                        }
                        // Cleared so that the next gesture is classified afresh; UP and CANCEL
                        // therefore always return false.
                        state = 0;
                        result = (state == 1);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dY = motionEvent.getRawY() - downY;
                        // swipe vertical?
                        if(state == 0) {
                            // Both tests run on the same event. When both axes pass slop in one
                            // move, the horizontal test runs second and state becomes 2.
                            if (Math.abs(dY) > slop) {
                                state = 1;
                            }
                            // swipe horizontal?
                            if (Math.abs(dX) > slop) {
                                state = 2;
                            }
                        }
                        // start dragging?
                        if (state == 1) {

                            // Height follows the finger: with savedHeight 400 px and the finger
                            // 150 px below its down point, the height becomes 550 px. An upward
                            // drag gives a negative dY and shrinks the panel.
                            ViewGroup.LayoutParams layout = getLayoutParams();
                            layout.height = (int) (savedHeight + dY);
                            setLayoutParams(layout);
                            movedDown = motionEvent.getRawY() > lastY;
                        }
                        // Updated on every move in every state, so the direction check compares
                        // against the previous event.
                        lastY = motionEvent.getRawY();
                        result = (state == 1);
                        break;
                    // Other actions, such as extra pointers, are consumed only while a vertical
                    // drag is in progress.
                    default:
                        result = (state == 1);
                        break;
                }
                return result;
            }
        });

    }

    /**
     * Moves both pagers back to the first page only when the selected route is past index 0; with
     * selectedRoute 0 or -1 nothing happens. suppressPageEvents is not raised here, so the move
     * can set selectedRoute to 0 and post routePage.0. Any exception is printed and dropped.
     */
    public void resetPages() {
        if (MyApplication.selectedRoute > 0){
            try {
                infoPager.setCurrentItem(0);
                mapPager.setCurrentItem(0);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Syncs both pagers to position without feedback. The flag is raised around the setCurrentItem
     * calls, so page-selected callbacks made during them return early. Each pager moves only when
     * it is not already on that page.
     */
    public void selectPage(int position, boolean fromMap){
        suppressPageEvents = true;


        if (mapPager.getCurrentItem() != position) {
            mapPager.setCurrentItem(position);
        }

        if (infoPager.getCurrentItem() != position) {
            infoPager.setCurrentItem(position);
        }
        suppressPageEvents = false;

    }
    /**
     * Animates open to collapsedHeight plus the container's current height, the same target as
     * releasing a drag. "slidedown" is posted as soon as the animation starts, not when it ends.
     */
    public void expand(){
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(this), getHeight(), (int) (collapsedHeight + container.getHeight()));
        valueAnimator.setDuration(500);
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator(1f);
        valueAnimator.setInterpolator(overshootInterpolator);
        valueAnimator.start();

        EventBus.getDefault().post(new MessageEvent("slidedown"));
    }

    /**
     * Rebuilds both adapters, returns both pagers to page 0 and shrinks the panel to
     * collapsedHeight over 300 ms. suppressPageEvents is not raised, so a pager that moves can set
     * selectedRoute to 0 and post routePage.0.
     */
    void resetAndCollapse() {
        infoAdapter.notifyDataSetChanged();
        mapAdapter.notifyDataSetChanged();
        infoPager.setCurrentItem(0);
        mapPager.setCurrentItem(0);
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(this), getHeight(), (int) collapsedHeight);

        valueAnimator.setDuration(300);
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator(1f);
        valueAnimator.setInterpolator(overshootInterpolator);
        valueAnimator.start();
    }

    /**
     * One page per route in MyApplication.routes. Each page is a MapFragment that carries its
     * index and the isMap flag given here, and fragments are recreated through getItem when the
     * pager needs them again.
     */
    private static class MapPagerAdapter extends FragmentStatePagerAdapter {

        boolean isMap;
        public MapPagerAdapter(FragmentManager fm, boolean isMap) {
            super(fm);
            this.isMap = isMap;
        }

        @Override
        public int getCount() {
            // Read live on every call, so the count follows the shared route list.
            // notifyDataSetChanged must still be called after that list changes.
            return MyApplication.routes.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, instead
            // of keeping fragments that show an outdated route.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return MapFragment.newInstance(position, isMap);
        }


    }

    /**
     * Same page count and rebuild rule as MapPagerAdapter, with an InfoFragment summary for each
     * route.
     */
    private static class InfoPagerAdapter extends FragmentStatePagerAdapter {

        public InfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public int getCount() {
            return MyApplication.routes.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


        @Override
        public Fragment getItem(int position) {
            return InfoFragment.newInstance(position);
        }


    }

    /**
     * Detail page for one route. It shows an ad banner, a from/to header, route selector buttons,
     * a station-by-station list built from the route's JSON items, totals, and favorite, cancel
     * and map/scheme switch buttons. All data comes from static MyApplication fields when the view
     * is created. While the fragment is started it listens on EventBus so it can scroll its list
     * back to the top.
     */
    public static class MapFragment extends Fragment {
        /**
         * Assigned near the end of onCreateView; the event handler uses it to return the list to
         * the top.
         */
        MyScrollView scrollView;

        /**
         * The index and flag go into the arguments Bundle, so they survive when the
         * FragmentManager recreates the fragment through its no-argument constructor.
         */
        public static MapFragment newInstance(int index, boolean isMap) {
            MapFragment frag = new MapFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", index);
            args.putBoolean("ismap", isMap);
            frag.setArguments(args);
            return frag;
        }


        @Override
        public void onStart() {

            super.onStart();
            // Paired with unregister in onStop, so this page receives events only while it is
            // started.
            EventBus.getDefault().register(this);

            Log.d("vvvv", "onStart: ");

        }
        @Override
        public void onStop() {
            super.onStop();
            EventBus.getDefault().unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(MessageEvent event) {

            // Both "routeComplited" and "closeHandle" scroll the list back to the top.
            if (event.eventName.equals("routeComplited")){
                scrollView.smoothScrollTo(0, 0);

            }

            if (event.eventName.equals("closeHandle")){
                scrollView.smoothScrollTo(0, 0);

                // A second scroll to the top is queued 300 ms later. It is skipped if the fragment
                // no longer has an activity by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0,0);
                            }
                        });
                    }
                },300);


            }

        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The route index from newInstance. It selects the MyApplication.routes entry, the
            // diagram's route and the selector button that is shown disabled.
            final int position = getArguments().getInt("section_number");
            boolean isMap = getArguments().getBoolean("ismap");
            View view = inflater.inflate(R.layout.layout_route_results,
                    container, false);

            // These extras are attached to the ad request for the AdMob mediation adapter.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            // Create the AdView
            AdView mAdView = new AdView(getActivity());
            // A smart banner sizes itself to the screen width.
            mAdView.setAdSize(AdSize.SMART_BANNER);
            // The configured unit id is used only when it is non-null and non-empty; otherwise the
            // fixed id below is set.
            if (MyApplication.bannerAdUnitId != null && MyApplication.bannerAdUnitId.length() > 0) {
                mAdView.setAdUnitId(MyApplication.bannerAdUnitId);
                Log.d("banner id", MyApplication.bannerAdUnitId);
            }
            else {
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            }
            LinearLayout adContainer = view.findViewById(R.id.adContainer);
            adContainer.addView(mAdView);
            // The banner is added to the layout in every case. It loads only when the
            // noRoutePanelBanner flag is off and the "removeadspurchased" pref is false. It is
            // hidden when that pref is true, and it stays visible but unloaded when the feature
            // flag is on. Any exception here is dropped, so the rest of the page still builds.
            try {
                if (!FeatureFlags.noRoutePanelBanner.get()) {
                    if (MyApplication.prefs.getBoolean("removeadspurchased", false)){
                        mAdView.setVisibility(View.GONE);
                    }
                    else {
                        mAdView.loadAd(adRequest);
                    }

                }
            }
            catch (Exception ex){

            }


            // A single outer try: a failure anywhere while building the page is printed, and the
            // partly built view is still returned.
            try {

                DiagramView diagramView = view.findViewById(R.id.diagram);
                diagramView.setRouteIndex(position);
                // Row heights in pixels: 48dp for the station-name rows and 32dp for the from/to
                // label rows.
                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 48f, getResources().getDisplayMetrics());
                int height_from = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 32f, getResources().getDisplayMetrics());
                // These hold the current shared segment view and its children. They live across
                // loop iterations, so consecutive segment items fill the same views.
                LinearLayout lytRoute = null;
                LinearLayout lineHeader = null;
                TextView title = null;
                LinearLayout lytOn = null;
                LinearLayout next_station = null;
                TextView transfer_stations = null;
                TextView transfer_time = null;
                RouteView routeView = null;
                RouteView nextRouteView = null;
                View halfLine = null;
                View linearLayoutLeftSegment = null;
                try {
                    // Header rows: a from label, the from station, a to label and the to station,
                    // each as wide as currentView. If reading line_color throws JSONException, the
                    // remaining header rows are skipped but the page continues.
                    lytRoute = view.findViewById(R.id.lytStations);
                    RouteView route1 = new RouteView(view.getContext(), 1,
                            getString(R.string.fromStation), "",
                            "888888");
                    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(currentView.getWidth(),
                            height_from);
                    route1.setLayoutParams(llp);
                    lytRoute.addView(route1);

                    RouteView route2 =  new RouteView(view.getContext(), 1,
                            app.getLocalized(MyApplication.fromStation, "station_name"),
                            app.stationNameAlt(MyApplication.fromStation, "station_name"),
                            MyApplication.fromStation.getString("line_color"));
                    llp = new RelativeLayout.LayoutParams(currentView.getWidth(),
                            height);

                    route2.setLayoutParams(llp);
                    lytRoute.addView(route2);

                    RouteView route3 =  new RouteView(view.getContext(), 1,
                            getString(R.string.toStation), "",
                            "888888");
                    llp = new RelativeLayout.LayoutParams(currentView.getWidth(),
                            height_from);
                    route3.setLayoutParams(llp);
                    lytRoute.addView(route3);
                    RouteView route4 =  new RouteView(view.getContext(), 1,
                            app.getLocalized(MyApplication.toStation, "station_name"),
                            app.stationNameAlt(MyApplication.toStation, "station_name"),
                            MyApplication.toStation.getString("line_color"));
                    llp = new RelativeLayout.LayoutParams(currentView.getWidth(),
                            height);
                    route4.setLayoutParams(llp);
                    lytRoute.addView(route4);
                }
                catch (JSONException ex){
                    ex.printStackTrace();
                }

                LinearLayout outerParentAbstract = view.findViewById(R.id.list_route);
                // Four selector buttons, b0 to b3, are looked up by resource name. All of them are
                // hidden when there is one route, and any button past the last route is hidden;
                // with 3 routes, b3 is hidden. The button for this page is disabled and the others
                // are enabled, each with a first, middle or last background by its position.
                for (int i = 0; i < 4; i++){
                    Button btn = view.findViewById(getResources().getIdentifier("b" + i, "id", getContext().getPackageName()));

                    if (MyApplication.routes.size() == 1 || i> MyApplication.routes.size() - 1) btn.setVisibility(View.GONE);
                    else {
                        btn.setVisibility(View.VISIBLE);
                        if (i == position){
                            btn.setEnabled(false);
                            if (i == 0)
                                btn.setBackgroundResource(R.drawable.pager_first);
                            else if (i == MyApplication.routes.size() - 1)
                                btn.setBackgroundResource(R.drawable.pager_last);
                            else
                                btn.setBackgroundResource(R.drawable.pager_middle);
                        }
                        else {
                            btn.setEnabled(true);
                            if (i == 0)
                                btn.setBackgroundResource(R.drawable.pager_first_selected);
                            else if (i == MyApplication.routes.size() - 1)
                                btn.setBackgroundResource(R.drawable.pager_last_selected);
                            else
                                btn.setBackgroundResource(R.drawable.pager_middle_selected);
                        }
                    }
                    // The index is stored as a string tag and parsed back on click. Clicking
                    // another route sets selectedRoute and posts routePage.N at once, without the
                    // pagers' 300 ms delay; the button for this page is disabled and cannot fire.
                    btn.setTag("" + i);
                    btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int index = Integer.parseInt((String) v.getTag());
                            if (MyApplication.selectedRoute != index) {
                                MyApplication.selectedRoute = index;

                                EventBus.getDefault().post(new MessageEvent("routePage." + index));
                            }
                        }
                    });
                }

                // 45dp row height for each station row in the list.
                int height1 = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 45f, getResources().getDisplayMetrics());
                // Line color of the previous item. A line_name segment uses it as its
                // gradientColor; it is empty before the first item.
                String last_color = "";
                // Skips the whole list when position is past the end of the route list.
                if (MyApplication.routes.size() >= position + 1) {

                    ArrayList<JSONObject> route = MyApplication.routes.get(position).route;
                    if (route != null) {
                        for (int r = 0; r < MyApplication.routes.get(position).route.size(); r++) {
                            // Station type: the first item gets 3, the last gets 2 and the others
                            // get 4. A route with a single item gets 2, because the last-item
                            // check runs second. Only station items use this value.
                            int stationType = 4;
                            JSONObject item = MyApplication.routes.get(position).route.get(r);
                            if (r == 0) stationType = 3;
                            if (r == MyApplication.routes.get(position).route.size() - 1) stationType = 2;


                            try {
                                // Items without station_id describe a line segment; items that
                                // have one are stations.
                                if (!item.has("station_id")) {
                                    // Consecutive line segments share one segment view
                                    if (linearLayoutLeftSegment == null){
                                        linearLayoutLeftSegment = inflater.inflate(R.layout.layout_single_segment, null);
                                        routeView = linearLayoutLeftSegment.findViewById(R.id.routeView_left_segment);
                                        routeView.lineType = 5;
                                        lineHeader = linearLayoutLeftSegment.findViewById(R.id.lytLeftTitle);
                                        lineHeader.setVisibility(View.GONE);
                                        title = linearLayoutLeftSegment.findViewById(R.id.tviLeftTitle);
                                        transfer_time = linearLayoutLeftSegment.findViewById(R.id.tviLeftDuration);
                                        lytOn = linearLayoutLeftSegment.findViewById(R.id.lytLeftOn);
                                        lytOn.setVisibility(View.GONE);
                                        halfLine = linearLayoutLeftSegment.findViewById(R.id.halfLine);
                                        halfLine.setVisibility(View.GONE);
                                        next_station = linearLayoutLeftSegment.findViewById(R.id.lytLeftNext);
                                        transfer_stations = linearLayoutLeftSegment.findViewById(R.id.tviLeftSubtitle);
                                        nextRouteView = linearLayoutLeftSegment.findViewById(R.id.routeView_left);
                                        nextRouteView.lineType = 1;
                                        linearLayoutLeftSegment.setLayoutParams(new RelativeLayout.LayoutParams(currentView.getWidth(),
                                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                                        outerParentAbstract.addView(linearLayoutLeftSegment);
                                    }

                                    // A line_name item fills the header. The title text and the
                                    // bar color come from its line_color, and last_color becomes
                                    // the bar's gradientColor. When transfer_time is present, the
                                    // duration row is shown.
                                    if (item.has("line_name")) {
                                        lineHeader.setVisibility(View.VISIBLE);
                                        title.setTextColor(Color.parseColor("#" + item.getString("line_color")));
                                        routeView.color = item.getString("line_color");
                                        routeView.gradientColor = last_color;
                                        title.setText(app.getLocalized(item, "line_name"));
                                        if (item.has("transfer_time")) {
                                            lytOn.setVisibility(View.VISIBLE);
                                            transfer_time.setText(item.getString("transfer_time"));
                                        }
                                    }
                                    else {
                                        // An item without line_name fills the next-station row. If
                                        // no header has been shown yet, both of the segment's
                                        // colors come from this item's line_color.
                                        if (lineHeader.getVisibility() == View.GONE){
                                            routeView.color = item.getString("line_color");
                                            routeView.gradientColor = item.getString("line_color");
                                        }
                                        next_station.setVisibility(View.VISIBLE);
                                        transfer_stations.setText(app.getLocalized(item, "station_name"));
                                        transfer_stations.setTextColor(Color.parseColor("#" + item.getString("line_color")));
                                        nextRouteView.color = item.getString("line_color");
                                    }
                                    // The half line appears only when both the header and the
                                    // next-station row are shown in this segment.
                                    if (lineHeader.getVisibility() == View.VISIBLE && next_station.getVisibility() == View.VISIBLE){
                                        halfLine.setVisibility(View.VISIBLE);
                                    }
                                    // Recorded after every item, so the next segment's gradient
                                    // starts from this color.
                                    last_color = item.getString("line_color");
                                }
                                else {
                                    // A station ends the current run, so the next segment item
                                    // inflates a fresh segment view.
                                    linearLayoutLeftSegment = null;
                                    RouteView stationView = new RouteView(view.getContext(), stationType,
                                            app.getLocalized(item, "station_name"),
                                            app.stationNameAlt(item, "station_name"),
                                            item.getString("line_color"));
                                    stationView.setLayoutParams(new RelativeLayout.LayoutParams(currentView.getWidth(),
                                            height1));
                                    outerParentAbstract.addView(stationView);
                                    last_color = item.getString("line_color");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Distance is shown with one decimal, e.g. 12.345 becomes "12.3 km". String.format
                // uses the default locale, so the decimal separator may be a comma.
                TextView tvi = view.findViewById(R.id.tviDistance);
                if (MyApplication.routes.size() >= position + 1)
                    tvi.setText(String.format("%.1f km",MyApplication.routes.get(position).distance));

                TextView tviTime = view.findViewById(R.id.tviTime);
                if (MyApplication.routes.size() >= position + 1)
                    tviTime.setText(MyApplication.routes.get(position).travelTime);

                TextView tviPrice = view.findViewById(R.id.tviPrice);
                if (MyApplication.routes.size() >= position + 1)
                    tviPrice.setText(MyApplication.routes.get(position).price);
                LinearLayout lytPrice = view.findViewById(R.id.lytPrice);
                // Tapping the price row opens a store listing through a market: URI. If no app
                // handles that scheme, it falls back to the web store URL.
                lytPrice.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {


                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + "com.example.currencyconverter" )));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.currencyconverter")));
                        }
                    }
                });

                // Favorites are keyed by from id, to id and route index, e.g. ids 12 and 40 on
                // route 1 give "12-40-1".
                final String favKey = String.format("%s-%s-%d", MyApplication.fromStationId, MyApplication.toStationId, position);

                Button btnFavorites = view.findViewById(R.id.btnFavorites);
                btnFavorites.setText(R.string.saveToFavorites);
                // The tint shows whether this key is already saved: one color when it is saved,
                // another when it is not.
                ViewCompat.setBackgroundTintList(btnFavorites, ColorStateList.valueOf(MyApplication.favorites.has(favKey) ? 0xFF150DAD : 0xFF463AF0));

                btnFavorites.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the favorite: the key is removed if present, otherwise the
                        // route's JSON is stored under it. The whole favorites object is then
                        // written to prefs under "favs" with commit, which writes synchronously.
                        // The tint is recomputed from the stored state, so a failed put leaves the
                        // unsaved color.
                        boolean wasFavorite = MyApplication.favorites.has(favKey);
                        try {

                            if (wasFavorite) MyApplication.favorites.remove(favKey);
                            else MyApplication.favorites.put(favKey, MyApplication.routes.get(position).toJsonObject());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean isFavorite = MyApplication.favorites.has(favKey);
                        MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                        MyApplication.prefsEditor.commit();


                        ViewCompat.setBackgroundTintList(btnFavorites, ColorStateList.valueOf(isFavorite ? 0xFF150DAD : 0xFF463AF0));
                    }
                });

                // Cancel posts "resetRoute" before clearing the endpoint ids and setting
                // selectedRoute to -1, and posts "cancelRoute" only after they are cleared.
                Button btnCancel = view.findViewById(R.id.linCancel);
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new MessageEvent("resetRoute"));
                        MyApplication.fromStationId = "";
                        MyApplication.toStationId = "";
                        MyApplication.selectedRoute = -1;


                        EventBus.getDefault().post(new MessageEvent("cancelRoute"));
                    }
                });

                final Button btnSwitch = view.findViewById(R.id.btnSwitch);
                // The label names the other view, so a map page offers the scheme and a scheme
                // page offers the map; a click posts the matching showScheme or showMap event.
                btnSwitch.setText(isMap ? R.string.showScheme : R.string.showMap);
                btnSwitch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new MessageEvent(isMap ? "showScheme" : "showMap"));
                    }
                });
                scrollView = view.findViewById(R.id.scrollView);

                // Over-scrolling by more than 10 px vertically posts "closeHandle". Every started
                // MapFragment answers it by scrolling its own list to the top.
                scrollView.setOnOverScrolledListener(new MyScrollView.OverScrollListener() {
                    @Override
                    public void onOverScrolled(ScrollView view, int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                        if (scrollY > 10)
                            EventBus.getDefault().post(new MessageEvent("closeHandle"));
                    }
                });


                // Each newly built page starts scrolled to the top.
                scrollView.smoothScrollTo(0, 0);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            return view;
        }
    }
    /**
     * Compact summary page for one route in the info pager: the route diagram, distance, travel
     * time and price, plus an image running the rotate_indefinitely animation.
     */
    public static class InfoFragment extends Fragment {

        public static InfoFragment newInstance(int index) {
            InfoFragment frag = new InfoFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", index);
            frag.setArguments(args);
            return frag;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int position = getArguments().getInt("section_number");
            View view = inflater.inflate(R.layout.layout_short_route,
                    container, false);
            DiagramView dgView = view.findViewById(R.id.diagram);
            dgView.setRouteIndex(position);

            TextView distance = view.findViewById(R.id.tviShortDistance);
            TextView time = view.findViewById(R.id.tviShortTime);
            TextView price = view.findViewById(R.id.tviShortPrice);

            // Totals are filled only when the index is within the route list. If reading them
            // fails, the position and the list are logged and the fields keep their inflated text.
            if (MyApplication.routes.size() >= position + 1) {
                try {
                    distance.setText(String.format("%.1f km",MyApplication.routes.get(position).distance));
                    time.setText(MyApplication.routes.get(position).travelTime);
                    price.setText(MyApplication.routes.get(position).price);
                }
                catch (Exception ex){
                    Log.d("a", "onCreateView: " + position);
                    Log.d("a", MyApplication.routes.toString());
                    ex.printStackTrace();
                }
            }
            ImageView imageView = view.findViewById(R.id.imageView);
            // The animation starts again on the image each time the view is created.
            imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_indefinitely));

            return view;
        }
    }

}
