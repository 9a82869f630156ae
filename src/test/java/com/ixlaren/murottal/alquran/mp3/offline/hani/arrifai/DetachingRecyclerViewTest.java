/*
 * A Robolectric test checking that DetachingRecyclerView drops its adapter once it is taken out of
 * the view tree. The view is built with an empty attribute set and given a one-item adapter whose
 * holders wrap plain Views. It is then set as an activity's content view and removed from its
 * parent.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenRemovedFromTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView view = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Attaching the view as content puts it in the activity's window, where the adapter must
        // still be set.
        activity.setContentView(view);
        assertNotNull(view.getAdapter());

        ((ViewGroup) view.getParent()).removeView(view);
        // Removal alone, with no setAdapter(null) call, must leave the adapter null.
        assertNull(view.getAdapter());
    }
}
