/*
 * Keeps a RecyclerView from holding on to its adapter and item views once the view has left the
 * window.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing null with true removes the adapter and also recycles the views it had bound, so
        // no view holders stay attached after detaching.
        swapAdapter(null, true);
    }
}
