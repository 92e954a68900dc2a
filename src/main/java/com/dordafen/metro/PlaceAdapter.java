package com.dordafen.metro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Airport arrivals or departures, one row per flight from the server's "x" array:
 * time, flight, city and status. The filter keeps the rows whose text contains the query.
 */
public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.ViewHolder> {
	private final LayoutInflater inflater;
	// All loaded rows
	private JSONArray items;
	// Rows shown after filtering
	private final ArrayList<JSONObject> shownItems = new ArrayList<JSONObject>();
	// Departures (second tab) or arrivals
	private boolean departures;
	// Current filter, lowercased
	private String query = "";

	/**
	 * secondTab selects departures.
	 */
	public PlaceAdapter(Context context, JSONArray items, boolean secondTab) {
		this.inflater = LayoutInflater.from(context);
		setItems(items, secondTab);
	}

	/**
	 * Replaces the rows; null clears the list. The current filter is applied again.
	 */
	public void setItems(JSONArray rows, boolean departures) {
		this.items = rows;
		this.departures = departures;
		// The query is "" at first, so every row is shown until a filter is set.
		filter(query);
	}

	/**
	 * Shows only the rows whose time, flight, city or status contains the query, ignoring case.
	 */
	public void filter(String query) {
		// The query must not be null.
		this.query = query;
		shownItems.clear();
		if (items != null) {
			// Both sides are lowercased in the default locale.
			String lowerQuery = query.toLowerCase();
			for (int i = 0; i < items.length(); i++) {
				// Entries that are not objects are skipped.
				JSONObject row = items.optJSONObject(i);
				// An empty query is contained in every text, so all rows pass.
				if (row != null && rowText(row).toLowerCase().contains(lowerQuery)) {
					shownItems.add(row);
				}
			}
		}
		notifyDataSetChanged();
	}

	private static String rowText(JSONObject row) {
		// Fields are joined by spaces, so a query may span two of them. For example, time "10:30"
		// and flight "X1" match "30 x1".
		return row.optString("time") + " " + row.optString("flight") + " " + row.optString("city") + " " + row.optString("status");
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.item_place, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The position indexes the filtered rows, not all the loaded ones.
		JSONObject row = shownItems.get(position);
		holder.timeView.setText(row.optString("time"));
		holder.flightView.setText(row.optString("flight"));
		holder.cityView.setText(row.optString("city"));
		holder.statusView.setText(row.optString("status"));
	}

	@Override
	public int getItemCount() {
		return shownItems.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView timeView;
		final TextView flightView;
		final TextView cityView;
		final TextView statusView;

		ViewHolder(View itemView) {
			super(itemView);
			timeView = itemView.findViewById(R.id.place_time);
			flightView = itemView.findViewById(R.id.place_flight);
			cityView = itemView.findViewById(R.id.place_city);
			statusView = itemView.findViewById(R.id.place_status);
		}
	}
}
