/*
 * A RecyclerView that drops its adapter whenever it leaves its window, so after it is attached
 * again it shows nothing until an adapter is set again.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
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
    public void onDetachedFromWindow() {
        // Passing true to swapAdapter also removes and recycles the views currently on screen, not
        // only the adapter reference.
        super.onDetachedFromWindow();
        // release the adapter so it does not outlive the view
        swapAdapter(null, true);
    }
}
