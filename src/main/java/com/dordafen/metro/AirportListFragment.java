/*
 * Shows an airport's arrivals and departures in two tabs, with a header clock in the airport's
 * time zone, a search filter and a paged list that refreshes itself. onCreateView builds the
 * views, handlers and request queue. Tab changes, the refresh button, swipe, scrolling, becoming
 * visible and a 3-minute timer all lead into loadData, which fetches a JSON page and hands its "x"
 * array to the adapter, either replacing items or appending to them. The flags loading,
 * loadingNext and lastSecondTab are shared by these paths: they keep requests from overlapping,
 * choose between append and replace, and stop paging after an empty page.
 */
package com.dordafen.metro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Экран Аэропорт!!!
public class AirportListFragment extends Fragment {
	// Tag for logging
	static String logTag = "airport";
	// For download requests
	private static RequestQueue requestQueue;
	/**
	 * Static, so shared by every instance; taken from the activity in onCreateView, with en_GB
	 * reduced to en, and sent as the ln query parameter.
	 */
	static String language;
	/**
	 * Replaced by the airport's "tz" value in onCreateView; both the clock's time and its date use
	 * it.
	 */
	String timeZoneId = "UTC"; // Time zone
	// Current tab
	private boolean secondTab = false;
	/**
	 * Set when loadData sends a request and cleared by either listener; while it is set, a new
	 * load on the same tab only re-arms the refresh timer.
	 */
	private boolean loading = false;
	// Tab of the last request
	private boolean lastSecondTab = false;
	MyApplication app; // Application (for translations)
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private PlaceAdapter adapter;
	/**
	 * Read from metroData's "airport" object and placed in the request path.
	 */
	private String airportId; // Airport Id
	private ProgressBar progressBar;
	private SwipeRefreshLayout swipeRefresh;
	private ImageButton refreshButton;
	// Loaded JSON data
	public JSONArray items;
	/**
	 * Attached to the name and city views in onCreateView, so it has to be assigned before the
	 * view is created to take effect.
	 */
	public View.OnClickListener clickListener;
	// Clock timer
	private Handler clockHandler;
	// Refresh timer
	private Handler refreshHandler;
	// Pagination
	private int page = 0;
	/**
	 * Set for a next-page load; it stays set after an empty page, which blocks further paging
	 * until a refresh, tab change or re-show clears it.
	 */
	private boolean loadingNext = false;
	TextView dateView;
	public TextView nameView;
	public TextView cityView;
	// Whether the fragment is shown
	boolean visible = false;
	// Join several JSONArrays into one
	private JSONArray concatArrays(JSONArray... arrs) throws JSONException {
		// Elements are copied in argument order, so 24 held rows and a 12-row page give 36 rows
		// with the held ones first.
		JSONArray result = new JSONArray();
		for (JSONArray arr : arrs) {
			for (int i = 0; i < arr.length(); i++) {
				result.put(arr.get(i));
			}
		}
		return result;
	}

	private void scheduleRefresh() {
		if (refreshHandler != null) {
			// Any pending refresh is dropped first, so only the newest timer stays queued.
			refreshHandler.removeCallbacksAndMessages(null);
		}
		// After 3 minutes (180000 ms) the whole list is reloaded, not a next page.
		refreshHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingNext = false;
				loadData();
			}
		}, 1000 * 60 * 3);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The queue is static; the next onCreateView replaces it with a new one.
		requestQueue.stop();
	}

	// Load new data when tab visible
	@Override
	public void setUserVisibleHint(boolean shown) {
		super.setUserVisibleHint(shown);
		visible = shown;
		// Both handlers are null until onCreateView, so a hint that arrives before the view exists
		// only records visibility.
		if (shown) {
			Log.d("show", this.toString());
			loadingNext = false;
			if (refreshHandler != null) {
				loadData();
			}
			if (clockHandler != null) {
				startClock();
			}
		} else {
			Log.d("hide", this.toString());
			// Hiding drops the pending refresh and clock ticks; showing again reloads and restarts
			// the clock.
			if (refreshHandler != null) {
				refreshHandler.removeCallbacksAndMessages(null);
			}
			if (clockHandler != null) {
				clockHandler.removeCallbacksAndMessages(null);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels the timers the same way hiding does.
		if (refreshHandler != null) {
			refreshHandler.removeCallbacksAndMessages(null);
		}
		if (clockHandler != null) {
			clockHandler.removeCallbacksAndMessages(null);
		}
	}

	void loadMoreIfNeeded() {
		// Skipped while a request is in flight or paging is blocked.
		if (loading || loadingNext) {
			return;
		}
		int visibleItemCount = layoutManager.getChildCount();
		int totalItemCount = layoutManager.getItemCount();
		int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
		// True when the last row on screen is the list's last: 5 children from position 20 with 25
		// items gives 25 ≥ 25, so the next page is asked for. An empty list gives 0 + (−1) ≥ 0,
		// which is false.
		if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
			// Load more items
			loadingNext = true;
			progressBar.setVisibility(View.VISIBLE);
			loadData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onTabClose() {
		Log.d(logTag, "onTabClose: ");
	}

	public void onTabOpen() {
		Log.d(logTag, "onTabOpen: ");
	}

	// Clock timer runnable
	public void startClock() {
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		// The time pattern uses the airport zone; an id that TimeZone does not recognise yields
		// GMT.
		sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		final Runnable updateRemainingTimeRunnable = new Runnable() {
			// Flips on every tick, so with ticks 500 ms apart the colon shows for half a second
			// and a space for the next half.
			boolean blink = false;
			@Override
			public void run() {
				// Change blinking effect on date / time
				blink = !blink;
				Date date = new Date();
				// The date part uses the activity's locale in long style and the same zone, and is
				// rebuilt on every tick.
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, ((BaseActivity) getActivity()).locale);
				dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
				String dateStr = dateFormat.format(date);
				String timeStr = sdf.format(date);
				if (blink) {
					timeStr = timeStr.replace(':', ' ');
				}
				dateView.setText(dateStr + " " + timeStr);
				// The runnable re-posts itself, so it keeps ticking until
				// removeCallbacksAndMessages is called on clockHandler.
				clockHandler.postDelayed(this, 500);
			}
		};
		if (clockHandler == null) {
			// Created once, on the main looper, so that ticks can update dateView.
			clockHandler = new Handler(app.getMainLooper());
		}
		clockHandler.postDelayed(updateRemainingTimeRunnable, 10);
	}

	// Load tab data
	public void loadData() {
		// A load while a request runs on the same tab only re-arms the 3-minute timer; if the tab
		// has changed, the old request is cancelled by its tag and the new one goes ahead.
		if (loading) {
			if (lastSecondTab == secondTab) {
				scheduleRefresh();
				Log.d("UPD", "Update in progress...");
				return;
			} else {
				requestQueue.cancelAll(this);
				Log.d("UPD", "Cancel prev update");
			}
		}

		// Remove data on tab change
		if (lastSecondTab != secondTab) {
			// Switching tabs empties the list at once, so the other tab's rows are not shown while
			// loading.
			adapter.setItems(null, secondTab);
			adapter.notifyDataSetChanged();
			Log.d("UPD", "Clear data");
		}
		// Recorded so that the next call can tell whether the tab changed since this request.
		lastSecondTab = secondTab;
		loading = true;
		// Page is copied before the URL is built, so later changes to the field do not affect this
		// request.
		// A next-page load asks for the page after the last one the list holds (12 rows a page).
		int page = this.page + (loadingNext && items != null ? (items.length() - 1) / 12 : 0);
		// Whether this request appends is fixed here too, so a refresh meanwhile does not turn
		// its rows into a replacement of the list.
		final boolean next = loadingNext;
		// Build url
		String url = "https://api.example/fs/x/" + airportId +
				"/" + (secondTab ? "1" : "0") + "?p=" + page +
				(loadingNext ? "&n" : "") + "&ln=" + language;
		// With page 0 and 25 rows held, a next-page load asks for p=2, since (25 − 1) / 12 = 2,
		// and adds &n; a full reload asks for p=0.
		Log.d("UPD", url);
		// Both listeners clear the loading state and the spinners; the success path replaces or
		// extends items, then re-arms the timer and checks whether more rows are needed.
		CompressedJsonRequest req = new CompressedJsonRequest(Request.Method.GET, MyApplication.resolveUrl(url), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				loading = false;
				progressBar.setVisibility(View.GONE);
				refreshButton.clearAnimation();
				swipeRefresh.setRefreshing(false);
				// A null body is retried after 300 ms without re-arming the 3-minute timer.
				if (response == null) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							loadData();
						}
					}, 300);
					return;
				}
				Log.d("a", "Download done");
				Log.d("a", "Next 12: " + loadingNext);
				try {
					if (next) {
						items = concatArrays(items, response.getJSONArray("x"));
						// an empty page ends the paging
						if (response.getJSONArray("x").length() > 0) {
							loadingNext = false;
						}
					} else {
						items = response.getJSONArray("x");
					}
					adapter.setItems(items, secondTab
					);
				} catch (Exception e) {
					// A response without an "x" array leaves items as they were, but the timer
					// below is still re-armed.
					Log.w(logTag, "Unreadable flights response", e);
				}
				scheduleRefresh();
				// If the loaded rows do not yet fill the screen, this asks for the next page at
				// once, so paging goes on until the view is full or a page comes back empty.
				loadMoreIfNeeded();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				// An error also clears loadingNext, so a failed page does not block later paging.
				loadingNext = false;
				progressBar.setVisibility(View.GONE);
				refreshButton.clearAnimation();
				scheduleRefresh();
				swipeRefresh.setRefreshing(false);
			}
		});
		// This tag is what cancelAll(this) matches when the tab changes mid-request.
		req.setTag(this);
		requestQueue.add(req);
		try {
			// Either listener stops the spinning icon with clearAnimation; a failure to load the
			// animation is ignored.
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.spin_animation);
			refreshButton.startAnimation(anim);
		} catch (Exception e) {
			// Silence
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (MyApplication) getActivity().getApplicationContext();
		// Instantiate the RequestQueue.
		requestQueue = Volley.newRequestQueue(getContext());
		language = ((BaseActivity) getActivity()).language;
		// Only en_GB is rewritten; every other value is sent as given.
		if (language.equals("en_GB")) {
			language = "en";
		}
		// View
		View rootView = inflater.inflate(R.layout.fragment_airport_list, container, false);
		// Whether this handler exists is what setUserVisibleHint checks before loading or
		// cancelling.
		refreshHandler = new Handler(MyApplication.getInstance().getMainLooper());
		Log.d("UPD", "Created handler: " + refreshHandler);
		// Tabs
		TabHost tabHost = rootView.findViewById(R.id.tabHost);
		// setup() is needed before addTab on a TabHost that is not hosted by a TabActivity.
		tabHost.setup();
		// The listener below compares these tags: "tag1" (landings) loads with secondTab false,
		// "tag2" (departures) with true.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
		tabSpec.setContent(R.id.tab1);
		tabSpec.setIndicator(getContext().getString(R.string.landings));
		tabHost.addTab(tabSpec);
		tabSpec = tabHost.newTabSpec("tag2");
		tabSpec.setContent(R.id.tab2);
		tabSpec.setIndicator(getContext().getString(R.string.departures));
		tabHost.addTab(tabSpec);
		// Progress Bar
		progressBar = rootView.findViewById(R.id.progressBar1);
		// Tabs
		tabHost.setCurrentTab(0);
		// Attached after setCurrentTab(0), so selecting the first tab during setup starts no load;
		// each switch resets paging and calls loadData, which sees the changed tab, clears the
		// list and cancels a running request.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("tag1")) {
					page = 0;
					loadingNext = false;
					secondTab = false;
					loadData();
				}
				if (tabId.equals("tag2")) {
					page = 0;
					loadingNext = false;
					secondTab = true;
					loadData();
				}
			}
		});
		// Refresh button
		refreshButton = rootView.findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingNext = false;
				loadData();
			}
		});
		// Header info
		try {
			JSONObject appDatum = MyApplication.metroData.getJSONObject("airport");
			// If a header field is missing, the JSONException skips the rest of this block,
			// including the time zone, which then stays UTC.
			airportId = appDatum.getString("id");
			// Airport Name
			nameView = rootView.findViewById(R.id.textView1);
			nameView.setText(app.getLocalized(appDatum, "name"));
			nameView.setOnClickListener(clickListener);
			// City
			cityView = rootView.findViewById(R.id.textView2);
			cityView.setText(appDatum.getString("iata") + ", " + app.getLocalized(appDatum, "city") +
					", " + app.getLocalized(appDatum, "country"));
			cityView.setOnClickListener(clickListener);
			timeZoneId = appDatum.getString("tz");
			if (timeZoneId == null) {
				timeZoneId = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		// Load Time & date
		dateView = rootView.findViewById(R.id.dateView);
		// Start clock timer
		startClock();
		// Search - search gray & focused search textbox
		final EditText editTextFilter = rootView.findViewById(R.id.edittext_filter);
		// A release within the right drawable's width of the field's right edge counts as a tap on
		// the clear icon; 200 ms later the text, focus, keyboard and clear icon are removed.
		// Returning true consumes that release.
		editTextFilter.setOnTouchListener(new View.OnTouchListener() {
			final int DRAWABLE_LEFT = 0;
			final int DRAWABLE_TOP = 1;
			final int DRAWABLE_RIGHT = 2;
			final int DRAWABLE_BOTTOM = 3;

			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// With no right drawable, as when the field is not focused, the touch is
					// handled normally.
					if (editTextFilter.getCompoundDrawables()[DRAWABLE_RIGHT] == null) {
						return false;
					}
					if (event.getRawX() >= (editTextFilter.getRight() - editTextFilter.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								editTextFilter.setText("");
								editTextFilter.clearFocus();
								InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								editTextFilter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_gray, 0, 0, 0);
							}
						}, 200);
						return true;
					}
				}
				return false;
			}
		});
		editTextFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Gaining focus adds the clear icon on the right, which the touch listener
					// above looks for.
					editTextFilter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_gray, 0, R.drawable.ic_clear, 0);
				}
			}
		});
		editTextFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action only hides the keyboard and the clear icon;
				// filtering already happens as the text changes.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					editTextFilter.clearFocus();
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					editTextFilter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_gray, 0, 0, 0);
					return true;
				}
				return false;
			}
		});
		editTextFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change filters the adapter with the lower-cased text, then checks whether
				// the next page is needed.
				adapter.filter(s.toString().toLowerCase()	);
				loadMoreIfNeeded();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Swipe to refresh
		swipeRefresh = rootView.findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe reloads like the refresh button, from the list's first page.
				loadingNext = false;
				loadData();
			}
		});
		// List view
		recyclerView = rootView.findViewById(R.id.list_recycler_view);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(rootView.getContext());
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Same end-of-list test as loadMoreIfNeeded, but also skipped while the fragment
				// is not visible.
				if (loading || loadingNext || !visible) {
					return;
				}
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
				if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
					// Load more items
					loadingNext = true;
					progressBar.setVisibility(View.VISIBLE);
					loadData();
				}
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		// Adapter
		adapter = new PlaceAdapter(getContext(), null, secondTab);
		recyclerView.setAdapter(adapter);
		return rootView;
	}
}
