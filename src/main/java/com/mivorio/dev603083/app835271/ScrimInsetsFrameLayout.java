/*
 * Paints a drawable over the edges of a FrameLayout that system window insets cover.
 * fitSystemWindows stores the insets and turns drawing on only when an insetForeground drawable
 * was set. draw then paints that drawable over the children as up to four edge strips.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    /**
     * Reused for every strip on every frame, so drawing allocates no new rectangles.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call, and draw paints no scrim until then.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }


    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs,
                                  final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(final Context context, final AttributeSet attrs,
            final int defStyleAttr)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }

        // Null when the insetForeground attribute is not set, and then no scrim is ever drawn.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until insets arrive. fitSystemWindows turns it back on only when a
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas)
    {
        // The children are drawn first, so the scrim lies on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips pinned to the visible edges while
            // the content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets)
    {
        // Keeps its own copy instead of a reference to the caller's Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // super is not called, so no padding is applied for the insets, and returning true marks
        // them as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets an animated or state-changing drawable invalidate this view. It is
            // cleared on detach, so the drawable holds no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback callback)
    {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }
}
