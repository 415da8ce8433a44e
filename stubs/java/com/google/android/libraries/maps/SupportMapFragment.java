// Stand-in for the Maps SDK v3 SupportMapFragment, written for this app (not the library itself).
// An androidx Fragment whose view is the stand-in map (MapCanvasView); getMapAsync hands the
// map to the callback on the main thread once the view exists.
package com.google.android.libraries.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Maps SDK fragment, which loads its map from Google's service, this one shows
 * MapCanvasView over one in-memory GoogleMap kept for the fragment's life, so markers and camera
 * outlive a view re-creation.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mViewReady;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        MapCanvasView view = new MapCanvasView(inflater.getContext(), mMap);
        mMap.attach(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewReady = true;
        List<OnMapReadyCallback> pending = new ArrayList<>(mPending);
        mPending.clear();
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
    }

    @Override
    public void onDestroyView() {
        mViewReady = false;
        mMap.attach(null);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            return;
        }
        if (mViewReady) {
            deliver(callback);
        } else {
            mPending.add(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        mMainHandler.post(() -> callback.onMapReady(mMap));
    }
}
