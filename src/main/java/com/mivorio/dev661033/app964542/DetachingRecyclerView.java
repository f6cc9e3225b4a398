/*
 * A RecyclerView that clears its adapter whenever it is removed from a window, so the adapter and
 * its item views are not kept after detachment.
 */
package com.mivorio.dev661033.app964542;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the child views still shown, not just the adapter
        // reference.
        swapAdapter(null, true);
    }
}
