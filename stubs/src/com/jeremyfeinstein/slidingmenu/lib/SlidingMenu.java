package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SlidingMenu UI library: a small working replacement. The menu
 * (behind) lies under the content (above); opening moves the content right so that
 * only behindOffset pixels of it stay visible, and a tap on that part closes the
 * menu. No swiping and no animation; shadow, fade, scroll scale and touch mode are
 * only stored.
 */
public class SlidingMenu extends FrameLayout {

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    /** One of the two layers; draws through its canvas transformer. */
    private class Part extends FrameLayout {
        CanvasTransformer transformer;

        Part(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (transformer == null) {
                super.dispatchDraw(canvas);
                return;
            }
            canvas.save();
            // percentOpen is only ever 0 or 1 here, unlike SlidingMenu, which passes in-between
            // values while the menu slides.
            transformer.transformCanvas(canvas, showing ? 1 : 0);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    private final Part behind;
    private final Part above;
    private boolean showing;
    private int behindOffset;
    private int shadowWidth;
    private boolean fadeEnabled;
    private float fadeDegree;
    private float behindScrollScale;
    private int touchModeAbove;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    private final List<View> ignoredViews = new ArrayList<View>();

    public SlidingMenu(Context context) {
        super(context);
        behind = new Part(context);
        above = new Part(context);
        behind.setVisibility(INVISIBLE);
        addView(behind);
        addView(above);
    }

    /** The content layer's view. */
    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    /** The menu layer's view. */
    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        // The menu ends where the moved content begins.
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setBehindCanvasTransformer(CanvasTransformer t) {
        behind.transformer = t;
    }

    public void setAboveCanvasTransformer(CanvasTransformer t) {
        above.transformer = t;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void addIgnoredView(View v) {
        // Only stored: touches are never checked against these views, where SlidingMenu keeps them
        // out of its swipe gesture.
        ignoredViews.add(v);
    }

    public void removeIgnoredView(View v) {
        ignoredViews.remove(v);
    }

    public void toggle() {
        // Jumps straight to the other state, where SlidingMenu animates the slide.
        showing = !showing;
        place();
        if (showing && openListener != null) {
            openListener.onOpen();
        } else if (!showing && closeListener != null) {
            closeListener.onClose();
        }
    }

    public void showContent() {
        if (showing) {
            toggle();
        }
    }

    private void place() {
        behind.setVisibility(showing ? VISIBLE : INVISIBLE);
        above.setTranslationX(showing ? getWidth() - behindOffset : 0);
        behind.invalidate();
        above.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The open position depends on the width, known only now.
        place();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When open, only touches on the visible strip of moved content are caught; when closed,
        // nothing is, so no swipe opens the menu, unlike SlidingMenu.
        return showing && ev.getX() >= above.getLeft() + above.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!showing) {
            return super.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return true;
    }
}
