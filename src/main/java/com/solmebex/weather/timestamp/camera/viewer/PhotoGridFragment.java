/*
 * Shows the host PhotoViewerActivity's photo list as a horizontally scrolling grid. onCreateView
 * builds a cached ImageLoader, a WrapContentGridLayoutManager whose span count comes from the
 * activity's numberRow, and a PhotoAdapter over activity.photoList. setSpanCount later swaps in a
 * layout manager with another span count.
 */
package com.solmebex.weather.timestamp.camera.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.PhotoViewerActivity;
import com.solmebex.weather.timestamp.camera.adapter.PhotoAdapter;
import com.image.loader.bitmap.util.ImageCache;
import com.image.loader.bitmap.util.ImageLoader;

public class PhotoGridFragment extends Fragment {

    private PhotoViewerActivity activity;
    public PhotoAdapter adapter;
    public RecyclerView recyclerView;
    public ImageLoader imageLoader;
    DisplayMetrics displayMetrics;

    public PhotoGridFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewInflate = inflater.inflate(R.layout.photo_recycle_view, container, false);

        // The host must be a PhotoViewerActivity, since the cast supplies the numberRow and
        // photoList used below.
        activity = (PhotoViewerActivity) getActivity();
        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(getActivity(), null);
        // The memory cache share is set to 0.1 before the params are handed to the loader's image
        // cache.
        cacheParams.setMemoryCachePercent(0.1f);

        imageLoader = new ImageLoader(getActivity(), 128, getActivity().getContentResolver());
        imageLoader.setLoadingImage(R.drawable.empty_photo);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        recyclerView = (RecyclerView) viewInflate.findViewById(R.id.recyclerview);

        recyclerView.setHasFixedSize(true);

        int cols = activity.numberRow;

        // With HORIZONTAL orientation the span count is the number of rows stacked down the
        // screen, and the grid scrolls sideways.
        WrapContentGridLayoutManager wrapLayoutManager = new WrapContentGridLayoutManager(cols, RecyclerView.HORIZONTAL);

        recyclerView.setLayoutManager(wrapLayoutManager);

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Takes the shorter screen side, which is the same in either orientation: on a 1080x1920
        // display it is 1080, so each item size is 1080/5 = 216 pixels.
        int screenW = (displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels);

        adapter = new PhotoAdapter(activity, activity.photoList, imageLoader, screenW / 5);
        recyclerView.setAdapter(adapter);

        return viewInflate;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    public void setSpanCount(int spanCount) {
        WrapContentGridLayoutManager layoutManager;
        // A new layout manager is set rather than the span count changed on the old one;
        // recyclerView is assigned only in onCreateView, so this must run after it.
        layoutManager = new WrapContentGridLayoutManager(spanCount, RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }


}
