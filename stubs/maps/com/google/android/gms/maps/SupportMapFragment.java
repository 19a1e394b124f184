// Stand-in for Google Maps' SupportMapFragment: shows a plain MapSurface and hands its GoogleMap to
// getMapAsync callers on the main thread, after the current call (e.g. onCreate) has returned.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.surface = new MapSurface(inflater.getContext(), map);
        return map.surface;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.surface = null;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Callable from any thread here; Google Maps throws an IllegalStateException when
        // getMapAsync is not called on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
