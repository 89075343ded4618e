/* Stand-in for Google Maps' SupportMapFragment (a map renderer, not here): an empty view that holds, as
   the real one does, a group (id 1) of the built-in control buttons (my-location, zoom), and one
   GoogleMap handed to each getMapAsync callback on the main thread. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        FrameLayout controls = new FrameLayout(inflater.getContext());
        controls.setId(0x1);
        controls.addView(new View(inflater.getContext()));
        controls.addView(new View(inflater.getContext()));
        view.addView(controls);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
