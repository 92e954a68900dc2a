/*
 * Feeds a station search list built from the metro JSON data in MyApplication, mixing header rows
 * with station rows. The filter rebuilds the whole list on every query. With an empty query it
 * lists the favorites, the nearest station, and every line with its stations; with text it keeps
 * only stations whose name or English name starts with that text. Header rows are JSON objects
 * that have line_name and line_color but no station_id, and getView and isEnabled tell the two
 * kinds apart by that key. The favorite button edits MyApplication.favoriteStations, saves it to
 * preferences and re-runs the last filter.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StationAdapter extends ArrayAdapter {
	/**
	 * The last query given to the filter, applied again after a favorite changes.
	 */
	public CharSequence lastFilter = "";
	Filter stationFilter = new Filter() {
		@Override
		public String convertResultToString(final Object o) {
			final JSONObject jo = (JSONObject) o;
			if (jo.has("station_name")){
				return app.getLocalized(jo, "station_name");
			}else if (jo.has("line_name")){
				return app.getLocalized(jo, "line_name");
			}
			return null;

		}

		// Kept across filter runs, so a non-empty query reuses the value from an earlier
		// empty-query run; it is null if no such run has happened.
		JSONObject nearestStation = null;
		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			lastFilter = constraint;
			Log.d("filter", "performFiltering start "+constraint.toString());
			final FilterResults fr = new FilterResults();
			// Lower-cased once so that matching ignores case.
			String normCstr = constraint.toString().toLowerCase();
			final ArrayList res = new ArrayList();
			final ArrayList res_first = new ArrayList();
			try {

				// Favorites come first, under a grey header row.
				if (MyApplication.favoriteStations.length() > 0) {
					JSONObject js = new JSONObject("{\"line_color\":\"999999\",\"line_name\":\"" + getContext().getString(R.string.jforavrite) + "\"}");
					res.add(js);
					Iterator<String> k = MyApplication.favoriteStations.keys();
					while (k.hasNext()) {
						String sid = k.next();
						JSONObject jo = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(sid);
						res.add(jo);
					}
				}

				// The nearest station is searched for only when the query is empty and a location
				// is known.
				if ((normCstr == null || normCstr.length() == 0) && app.lastLocation != null) {
					try {
						double distance = 9.9999999E7;
						Iterator<String> keysItr = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
						while (keysItr.hasNext()) {
							String stationId = keysItr.next();
							final JSONObject jo = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
							if (jo.getString("station_name").length()<=0){
								continue;
							}
							try {
								double sLat = jo.getDouble("lat");
								double sLon = jo.getDouble("lon");
								if (sLat != 0 && sLon != 0) {
									Location loc = new Location("provider");
									loc.setLatitude(sLat);
									loc.setLongitude(sLon);
									double sD = app.lastLocation.distanceTo(loc);
									// The null check lets the first station with coordinates be
									// taken even if its distance is not below the starting value.
									if (sD < distance || nearestStation == null) {
										nearestStation = jo;
										distance = sD;
									}
								}
							} catch (Exception e) {
								// a station with unreadable coordinates is skipped
								continue;
							}
						}
					} catch (Exception e) {
						// the nearest station is optional
					}
				}

				// The nearest entry may be null; getView returns a null row unchanged.
				if (app.lastLocation != null) {
					JSONObject js = new JSONObject("{\"line_color\":\"999999\",\"line_name\":\"" + getContext().getString(R.string.jnearest) + "\"}");
					res.add(js);
					res.add(nearestStation);
				}
				for (int ln = 0; ln < MyApplication.metroData.getJSONArray("jlines").length(); ln++) {
					JSONObject jolineobj = MyApplication.metroData.getJSONArray("jlines").getJSONObject(ln);
					if (normCstr == null || normCstr.length() == 0) {
						res.add(jolineobj);
					}
					for (int sn = 0; sn <jolineobj.getJSONArray("stations").length(); sn++) {
						final JSONObject jo = jolineobj.getJSONArray("stations").getJSONObject(sn);
						if (jo.getString("station_name").length()>0) {
							if (normCstr != null && normCstr.length() > 0) {
								// Matches only at the start of a name; for example, "ab" matches
								// "Abbey" but not "Crab".
								if (jo.getString("station_name").toLowerCase().indexOf(normCstr) == 0
										|| jo.getString("station_name_en").toLowerCase().indexOf(normCstr) == 0) {
									res_first.add(jo);
								}
							}
							if (normCstr == null || normCstr.length() == 0) {
								res.add(jo);
							}

						}
					}
				}
				// Any prefix match replaces the whole list, including favorites and headers; with
				// no match, the favorite and nearest rows are returned instead.
				if (res_first.size() > 0) {
					fr.values = res_first;
					fr.count = res_first.size();
				} else {
					fr.values = res;
					fr.count = res.size();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error yields empty results, and publishResults then clears the list.
				return new FilterResults();
			}
			Log.d("filter", "performFiltering end "+constraint);
			return fr;
		}

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			// Clears the list and adds every result; because of setNotifyOnChange(true), each
			// change refreshes the view.
			clear();
			if (results.count > 0) {
				for (final JSONObject jo : (ArrayList<JSONObject>) results.values) {
					add(jo);
				}
			}
		}
	};
	private final int itemLayout;
	public MyApplication app;
	static class ViewHolder {
		private TextView name;
		private TextView subtitle;
		private ImageButton favoriteButton;
	}
	/**
	 * A shared field that every getView call reassigns, so it is only valid within a single call.
	 */
	ViewHolder viewHolder;
	@Override
	public Filter getFilter() {

		return stationFilter;
	}

	public StationAdapter(final Context context, final int textViewResId) {
		super(context, textViewResId);
		itemLayout = textViewResId;
		app = ((MyApplication) getContext().getApplicationContext());
		setNotifyOnChange(true);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new ViewHolder();
			viewHolder.name = convertView.findViewById(R.id.name);
			viewHolder.subtitle = convertView.findViewById(R.id.subtitle);
			viewHolder.favoriteButton = convertView.findViewById(R.id.addToFavorite);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final JSONObject item = (JSONObject) getItem(position);
		try {
			if (item==null)
				return convertView;


			// Rows without station_id are headers: the line name in its own colour, with no
			// subtitle and no favorite button.
			if (!item.has("station_id")) {
				viewHolder.favoriteButton.setVisibility(View.GONE);
				// The leading space and line break add a blank line above each header.
				viewHolder.name.setText(" \n"+ app.getLocalized(item, "line_name"));
				viewHolder.name.setTextColor(Color.parseColor("#"+item.getString("line_color")));
				viewHolder.subtitle.setVisibility(View.GONE);

			} else {
				viewHolder.favoriteButton.setVisibility(View.VISIBLE);
				viewHolder.name.setText(app.getLocalized(item, "station_name"));
				if (!app.isEnglish() && item.getString("station_name_en").length()>0){
					viewHolder.subtitle.setText(item.getString("station_name_en").replace("/|","/").replace("|"," "));
					viewHolder.subtitle.setVisibility(View.VISIBLE);
				}else{
					viewHolder.subtitle.setVisibility(View.GONE);
				}

				// The station's colour comes from its line's entry in metro.lines.
				JSONObject lineobj = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(item.getString("line_id"));
				viewHolder.name.setTextColor(Color.parseColor("#"+lineobj.getString("line_color")));

				if (MyApplication.favoriteStations.has(item.getString("station_id"))){
					viewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
				}else{
					viewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
				}
				viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageButton bt = (ImageButton) v;
						try {
							// Toggles membership in the favorites; the stored value is the string
							// "1".
							if (!MyApplication.favoriteStations.has(item.getString("station_id"))){
								MyApplication.favoriteStations.put(item.getString("station_id"),"1");
								bt.setImageResource(R.drawable.ic_favorite_black_24dp);
							}else{
								MyApplication.favoriteStations.remove(item.getString("station_id"));
								bt.setImageResource(R.drawable.ic_favorite_border_black_24dp);
							}
							// Saves the favorites as JSON text, then filters again with the last
							// query so the favorites section updates.
							MyApplication.prefsEditor.putString("favStations", MyApplication.favoriteStations.toString());
							MyApplication.prefsEditor.commit();
							getFilter().filter(lastFilter);
							notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(final int position) {

		final JSONObject item = (JSONObject) getItem(position);
		// Only station rows can be selected; header rows and null rows cannot.
		if (item!=null && item.has("station_id")){
			return true;
		}else{
			return false;
		}
	}
}
