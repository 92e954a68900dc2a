/*
 * Runs after the delay chosen for an "openonmap" event and, while the fragment still has an
 * activity, hands OpenOnMapRunnable to the UI thread.
 */
package com.dordafen.metro;

class OpenOnMapDelay implements Runnable {
    final MetroMapFragment2 fragment;
    final String stationId;

    OpenOnMapDelay(MetroMapFragment2 fragment, String stationId) {
        this.fragment = fragment;
        this.stationId = stationId;
    }

    @Override
    public void run() {
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().runOnUiThread(new OpenOnMapRunnable(this));
        }
    }
}
