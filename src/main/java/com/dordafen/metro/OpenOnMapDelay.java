package com.dordafen.metro;

/**
 * Runs after a delay posted from the Handler and moves the station selection onto the UI thread,
 * skipping it if the fragment is detached.
 */
class OpenOnMapDelay implements Runnable {
    final MetroMapFragment2 fragment;
    final String stationId;

    OpenOnMapDelay(MetroMapFragment2 metroMapFragment2, String str) {
        this.fragment = metroMapFragment2;
        this.stationId = str;
    }

    @Override
    public void run() {
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().runOnUiThread(new OpenOnMapRunnable(this));
        }
    }
}
