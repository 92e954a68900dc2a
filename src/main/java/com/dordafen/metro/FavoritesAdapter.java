/*
 * Each row is bound fresh from the static favourites object: the position picks a key from its
 * names, that entry's stored JSON is read into a new RouteData, and the row shows both ends
 * localized by MyApplication.getLocalized, the travel time, the transfer count and a DiagramView
 * of the route. Nothing is cached, so after the favourites object changes, the list only needs a
 * notify call to show it.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;

/**
 * Lists the saved routes of MyApplication.favorites in names() order, the order MainFav deletes
 * by; a tap returns the favourite's key to the caller as extra "fav".
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    private final MainFav activity;
    private final MyApplication app;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView from;
        TextView to;
        TextView info;
        DiagramView diagram;

        ViewHolder(View view) {
            super(view);
            from = view.findViewById(R.id.favFrom);
            to = view.findViewById(R.id.favTo);
            info = view.findViewById(R.id.favInfo);
            diagram = view.findViewById(R.id.favDiagram);
            // Set once per holder, so every recycled row's diagram keeps this setting.
            diagram.reversed = true;
        }
    }

    public FavoritesAdapter(MainFav activity) {
        this.activity = activity;
        this.app = (MyApplication) activity.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // names() builds a new key array on each bind; it is null for an empty object, but
            // then getItemCount is 0 and no row is bound.
            final String key = MyApplication.favorites.names().getString(position);
            RouteData data = new RouteData();
            data.fillFromJson(MyApplication.favorites.getJSONObject(key));
            holder.from.setText(app.getLocalized(data.from, "station_name"));
            holder.to.setText("→ " + app.getLocalized(data.to, "station_name"));
            // Shows, for example, "25 min · 2 ⇄" for a route stored with travelTime "25 min" and 2
            // transfers.
            holder.info.setText(String.format("%s · %d ⇄", data.travelTime, data.transfers));
            holder.diagram.setData(data);
            holder.diagram.invalidate();
            // The listener is replaced on every bind, so a recycled row hands back the key of the
            // entry it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("fav", key);
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    activity.finish();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the same keys names() returns, so every position from 0 to length-1 has a key.
        return MyApplication.favorites.length();
    }
}
