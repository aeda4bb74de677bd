// Stand-in for daimajia's SwipeLayout (library not served): a FrameLayout whose surface (last child) slides sideways to reveal its bottom view (first child).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    /** LayDown: the bottom view stays in place while the surface slides off it. */
    public enum ShowMode { LayDown }

    /**
     * This stub's listener has only these three callbacks, while the library's SwipeListener also
     * has onStartClose, onUpdate and onHandRelease.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.LayDown;
    private boolean open, dragging;
    private float downX, downY, startOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public boolean isOpen() {
        return open;
    }

    public void open(boolean animate) {
        boolean wasOpen = open;
        if (!wasOpen) for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
        open = true;
        moveSurface(openOffset(), animate);
        // In this stub, onOpen fires as soon as the slide starts, even when it is animated; the
        // library reports it only once the surface has settled open.
        if (!wasOpen) for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
    }

    public void close(boolean animate) {
        boolean wasOpen = open;
        open = false;
        moveSurface(0, animate);
        if (wasOpen) for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
    }

    private View surface() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 1);
    }

    /** The surface's offset when open: the bottom view's width, away from the side the bottom view sits on. */
    private float openOffset() {
        View bottom = getChildCount() < 2 ? null : getChildAt(0);
        if (bottom == null) return 0;
        // The side is guessed from where the bottom view was laid out, so a bottom view centred
        // right of the middle opens leftward; the library takes it from its drag-edge setting
        // instead.
        return bottom.getLeft() + bottom.getWidth() / 2f > getWidth() / 2f ? -bottom.getWidth() : bottom.getWidth();
    }

    private void moveSurface(float offset, boolean animate) {
        View surface = surface();
        if (surface == null) return;
        surface.animate().cancel();
        if (animate) surface.animate().translationX(offset).setDuration(200).start();
        else surface.setTranslationX(offset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging) moveSurface(open ? openOffset() : 0, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return surface() != null && track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (surface() == null) return super.onTouchEvent(ev);
        track(ev);
        return true;
    }

    /** Follows a horizontal drag with the surface and settles it open or closed on release; true while dragging. */
    private boolean track(MotionEvent ev) {
        View surface = surface();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = surface.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float full = openOffset();
                    surface.animate().cancel();
                    surface.setTranslationX(Math.max(Math.min(0, full), Math.min(Math.max(0, full), startOffset + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float full = openOffset();
                    if (full != 0 && Math.abs(surface.getTranslationX()) > Math.abs(full) / 2) open(true);
                    else close(true);
                    return true;
                }
                break;
        }
        return dragging;
    }
}
