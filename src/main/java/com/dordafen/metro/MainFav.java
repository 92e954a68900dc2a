/*
 * Shows the saved favourites from the shared JSONObject MyApplication.favorites in a RecyclerView
 * through FavoritesAdapter. Swiping a row left or right deletes that favourite. The row position
 * is mapped to a key through favorites.names(), the key is removed, and the whole object is saved
 * back under the "favs" preference before the adapter is notified. The Up button finishes with
 * RESULT_OK and an empty "fav" extra.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;

public class MainFav extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FavoritesAdapter favoritesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The calls below need an action bar. It comes either from the toolbar found above or from
        // the activity's theme.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.fav_article_detail_title);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        favoritesAdapter = new FavoritesAdapter(this);
        recyclerView.setAdapter(favoritesAdapter);

        // A drag-direction mask of 0 disables drag reordering, so only swipes are handled.
        int direction = 0;
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(direction, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {


            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                try{
                    // The adapter position is turned into a key by index into names(). Rows must
                    // therefore be shown in the same order as names() returns the keys. For
                    // example, with names ["a","b","c"], swiping row 1 removes "b".
                    MyApplication.favorites.remove(MyApplication.favorites.names().getString(position));

                    MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                    // commit() writes synchronously, so the new list is stored before the row is
                    // removed from the screen.
                    MyApplication.prefsEditor.commit();
                }catch (JSONException e) {e.printStackTrace();}
                // This runs even when the removal above threw and was only printed.
                favoritesAdapter.notifyItemRemoved(position);

            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                Intent returnIntent = new Intent();
                // Returns RESULT_OK with an empty "fav" extra to the caller.
                returnIntent.putExtra("fav","");
                setResult(RESULT_OK,returnIntent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
