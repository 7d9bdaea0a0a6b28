/*
 * Keeps a list view from holding an adapter after it leaves the window: each constructor only
 * forwards to RecyclerView, and the override empties the list on detach.
 */
package com.gallavo.naruto.ringtones.offline;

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
        // Passing null with true drops the adapter and recycles the current item views, so an
        // adapter must be set again if the view is reattached.
        swapAdapter(null, true);
    }
}
