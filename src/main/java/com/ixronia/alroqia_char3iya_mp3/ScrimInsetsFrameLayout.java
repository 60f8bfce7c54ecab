/*
 * Paints a scrim drawable over the window-inset strips around a FrameLayout's children. The
 * drawable is read from the insetForeground attribute at construction, and drawing stays off until
 * fitSystemWindows stores the insets and turns it on if a drawable exists. draw lets the
 * superclass paint first, then covers the top, bottom, left and right bands with one reused Rect.
 * The drawable's callback points at this view only while it is attached to a window.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface InsetsCallback { }

    private InsetsCallback insetsCallback;

    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs, defStyleAttr);
    }

    /**
     * The styleable's insetForeground value is the scrim drawable. defStyle is passed as the
     * default style attribute.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing is disabled until fitSystemWindows supplies insets, since draw paints nothing
        // without them.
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
                // Translating by the scroll offset pins the bands to the visible area instead of
                // letting them scroll with the content.
                canvas.translate(scrollX, scrollY);
                scrimBounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                scrimBounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                // Side bands run only between the top and bottom bands, so the corners are covered
                // once: with width 1080, height 1920 and insets top 63, bottom 126, left 40, the
                // left band spans 0,63 to 40,1794.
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
    @SuppressWarnings("deprecation")
    protected boolean fitSystemWindows(Rect insets) {
        // The argument is copied into a new Rect, and returning true marks the insets as consumed.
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
