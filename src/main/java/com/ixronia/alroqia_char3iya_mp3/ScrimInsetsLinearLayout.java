/*
 * Gives a LinearLayout the same scrim behaviour: the insetForeground drawable is painted over the
 * top, bottom, left and right inset strips once fitSystemWindows has recorded the system insets.
 * Drawing is disabled at construction and re-enabled only when insets arrive and a drawable
 * exists. The superclass draws the children first, and the bands go on top, sharing one reused
 * Rect. The drawable's callback is set to this view while attached and cleared on detach.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    public interface InsetsCallback { }

    private InsetsCallback insetsCallback;

    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        // This reads the ScrimInsetsFrameLayout styleable, so both layouts take the same
        // attributes, with the drawable as insetForeground.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // draw paints nothing until insets exist, so drawing stays disabled until fitSystemWindows
        // runs.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null) {
            if (scrimDrawable != null) {
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                int sc = canvas.save();
                // Shifting the canvas by the scroll offset keeps the bands over the visible area
                // while the content scrolls.
                canvas.translate(scrollX, scrollY);
                scrimBounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                // The bottom band starts at height minus insets.bottom: a height of 1920 with a
                // 126 inset covers y 1794 to 1920.
                scrimBounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                // Side bands stop at the top and bottom bands, so the corners are not painted
                // twice.
                scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                canvas.restoreToCount(sc);
            }

        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying the argument keeps the stored insets independent of the caller's Rect, and
        // returning true consumes them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
