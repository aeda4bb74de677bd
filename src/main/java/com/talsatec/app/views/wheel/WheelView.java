/*
 * Draws its rows from an offscreen LinearLayout that holds the current item's row and
 * visibleItems/2 + 1 rows on each side, translated so the current row lands in the centre band.
 * The position is kept as currentItem plus scrollingOffset, a sub-row shift. Drags call doScroll
 * directly, while flings, taps and snapping run through the Scroller, whose positions
 * computeScroll turns into doScroll deltas. When doScroll changes currentItem it marks the rows
 * dirty, and buildItems refills them lazily from onMeasure, onDraw or getItemHeight, recycling
 * views between fills.
 */
package com.talsatec.app.views.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.talsatec.app.views.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker showing visibleItems rows of its adapter around the current item, which sits in
 * the centre band. A drag or fling scrolls it, a tap scrolls to the tapped row, and it always
 * settles on a whole row. Rows past either end are the adapter's empty items, or blank.
 */
public class WheelView extends View {

    private static final int SETTLE_DURATION = 300;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = 5;
    /**
     * Zero until the first buildItems, and from then on the laid-out height divided by the row
     * count.
     */
    private int itemHeight;
    /**
     * Pixels the rows are drawn below their resting place; positive brings earlier items towards
     * the centre.
     */
    private int scrollingOffset;
    /**
     * Set when the adapter, visible count, size or current item changes, so that the next
     * getItemHeight or onDraw rebuilds the rows.
     */
    private boolean itemsDirty = true;
    /**
     * True from a down event until up or cancel, and while it is set computeScroll does not snap
     * the offset.
     */
    private boolean touching;
    private int lastScrollerY;

    private Drawable centerDrawable;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    // Rows drawn around the current item, one extra on each side for the partly scrolled ones.
    private final LinearLayout itemsLayout;
    private final List<View> recycledItems = new ArrayList<>();
    private final List<View> recycledEmpty = new ArrayList<>();
    /**
     * Runs parallel to itemsLayout's children and is true for a row outside the adapter's range,
     * so each view returns to the pool it came from.
     */
    private final List<Boolean> emptySlots = new ArrayList<>();

    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous y minus the current one, so negating it makes a
                // downward drag positive, which brings earlier items in.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                // Bounds of half the int range leave the fling effectively unbounded, and doScroll
                // stops it at either end.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Rows below the centre give a positive distance, so the wheel scrolls up to them.
                float fromCenter = (e.getY() - getHeight() / 2f) / Math.max(1, getItemHeight());
                // With rows 40 high in a view 200 high, a tap at y 150 is 1.25 rows below the
                // centre, rounds to 1 and settles by -40.
                int rows = Math.round(fromCenter);
                if (rows != 0) {
                    settle(-rows * getItemHeight());
                }
                return true;
            }
        });
        setShadowColor(0xFF111111, 0x00AAAAAA, 0x00AAAAAA);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        currentItem = 0;
        scrollingOffset = 0;
        // The recycled views came from the old adapter, so the pools are emptied rather than
        // reused.
        recycledItems.clear();
        recycledEmpty.clear();
        itemsLayout.removeAllViews();
        emptySlots.clear();
        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        itemsDirty = true;
        requestLayout();
    }

    /**
     * An index outside the adapter's range is clamped to the first or last item.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Stops a running fling so it does not carry the wheel away from the new item.
        scroller.forceFinished(true);
        currentItem = Math.max(0, Math.min(index, count - 1));
        scrollingOffset = 0;
        itemsDirty = true;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * The drawable marks the centre band, the row that getCurrentItem returns.
     */
    public void setWheelForeground(int resource) {
        centerDrawable = ContextCompat.getDrawable(getContext(), resource);
        invalidate();
    }

    /**
     * Colours of the gradients that fade the top and bottom rows, from the edge inwards.
     */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = {start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int getItemHeight() {
        if (itemHeight == 0 || itemsDirty) {
            // Before layout the width is 0, which buildItems treats as measuring without a width
            // limit.
            buildItems(getWidth() > 0 ? getWidth() - getPaddingLeft() - getPaddingRight() : 0);
        }
        return itemHeight;
    }

    /**
     * Refills itemsLayout with the rows from currentItem - visibleItems/2 - 1 to currentItem +
     * visibleItems/2 + 1, reusing the views of the last fill, and measures them.
     */
    private void buildItems(int width) {
        // Children go back to their pools, chosen by emptySlots, before the layout is cleared.
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            (emptySlots.get(i) ? recycledEmpty : recycledItems).add(itemsLayout.getChildAt(i));
        }
        itemsLayout.removeAllViews();
        emptySlots.clear();
        // With 5 visible items half is 3, so indices currentItem-3 to currentItem+3 give 7 rows.
        int half = visibleItems / 2 + 1;
        int count = getItemsCount();
        List<View> blanks = new ArrayList<>();
        for (int index = currentItem - half; index <= currentItem + half; index++) {
            View view = null;
            boolean empty = index < 0 || index >= count;
            if (!empty) {
                view = viewAdapter.getItem(index, take(recycledItems), itemsLayout);
            } else if (viewAdapter != null) {
                view = viewAdapter.getEmptyItem(take(recycledEmpty), itemsLayout);
            }
            // A bare View fills the row when the adapter returns none or there is no adapter, and
            // it is kept to be sized after measuring.
            if (view == null) {
                view = new View(getContext());
                blanks.add(view);
            }
            itemsLayout.addView(view);
            emptySlots.add(empty);
        }
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The first measure gives the rows their natural heights, so the blank rows can take the
        // tallest; the second measure includes them.
        itemsLayout.measure(widthSpec, heightSpec);
        int rowHeight = 0;
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            rowHeight = Math.max(rowHeight, itemsLayout.getChildAt(i).getMeasuredHeight());
        }
        // Blank rows take the height of the real ones, so every row is one step high.
        for (View blank : blanks) {
            blank.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        }
        itemsLayout.measure(widthSpec, heightSpec);
        itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
        // Integer division: 7 rows measuring 280 give 40, and rows of unequal height give their
        // mean rounded down.
        itemHeight = itemsLayout.getMeasuredHeight() / itemsLayout.getChildCount();
        itemsDirty = false;
    }

    private static View take(List<View> views) {
        return views.isEmpty() ? null : views.remove(views.size() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only an exact width limits the rows; otherwise they take their natural width.
        buildItems(widthMode == MeasureSpec.EXACTLY ? widthSize - getPaddingLeft() - getPaddingRight() : 0);
        int width = itemsLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        // Tall enough for visibleItems rows, for example 5 rows of 40 plus padding.
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        itemsDirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Also rebuilds when the layout's width differs from the content width, which catches rows
        // measured before the final size.
        if (itemsDirty || itemsLayout.getMeasuredWidth() != contentWidth) {
            buildItems(contentWidth);
        }
        int rowHeight = itemHeight;
        // Top of the centre band: a view 200 high with rows 40 high gives 80.
        int centerTop = (getHeight() - rowHeight) / 2;
        if (getItemsCount() > 0) {
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            // The current row sits half rows down the layout, so shifting up by that many rows
            // puts it at centerTop: the layout's top goes to 80 - 3*40 = -40, then scrollingOffset
            // moves all rows.
            canvas.translate(getPaddingLeft(), centerTop - (visibleItems / 2 + 1) * rowHeight + scrollingOffset);
            itemsLayout.draw(canvas);
            canvas.restore();
        }
        if (centerDrawable != null) {
            centerDrawable.setBounds(0, centerTop, getWidth(), centerTop + rowHeight);
            centerDrawable.draw(canvas);
        }
        // The shadows span one and a half rows from each edge and are drawn last, over the rows
        // and the centre drawable.
        int shadowHeight = (int) (1.5 * rowHeight);
        topShadow.setBounds(0, 0, getWidth(), shadowHeight);
        topShadow.draw(canvas);
        bottomShadow.setBounds(0, getHeight() - shadowHeight, getWidth(), getHeight());
        bottomShadow.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Set before the detector sees the event. On up, a fling leaves the Scroller running and
        // the snap waits for computeScroll; without a fling the wheel snaps at once.
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        gestureDetector.onTouchEvent(event);
        if (!touching && scroller.isFinished()) {
            settle(0);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // doScroll returns false at the first or last item, which ends the fling there.
            if (!doScroll(y - lastScrollerY)) {
                scroller.forceFinished(true);
            }
            lastScrollerY = y;
            invalidate();
        } else if (!touching && scrollingOffset != 0) {
            // Once the Scroller is done and no finger is down, any leftover offset is snapped to a
            // whole row.
            settle(0);
        }
    }

    /**
     * Scrolls smoothly by distance and onto the nearest whole row.
     */
    private void settle(int distance) {
        scroller.forceFinished(true);
        lastScrollerY = 0;
        // Scrolls from the current offset to distance. With offset 15, settle(0) moves by -15 to
        // rest. With offset 0, settle(-40) passes half a row, so doScroll steps to the next item
        // and the offset ends at 0.
        scroller.startScroll(0, 0, 0, distance - scrollingOffset, SETTLE_DURATION);
        invalidate();
    }

    /**
     * Moves the rows by delta pixels, stepping currentItem for each half row passed. Returns false
     * when the first or last item stopped the move.
     */
    private boolean doScroll(int delta) {
        int count = getItemsCount();
        int rowHeight = getItemHeight();
        if (count == 0 || rowHeight == 0) {
            return false;
        }
        int oldItem = currentItem;
        scrollingOffset += delta;
        // The loop lets one large delta pass several rows: with rows 40 high, offset 0 plus 50
        // steps back one item and leaves 10.
        while (scrollingOffset > rowHeight / 2 && currentItem > 0) {
            currentItem--;
            scrollingOffset -= rowHeight;
        }
        while (scrollingOffset < -rowHeight / 2 && currentItem < count - 1) {
            currentItem++;
            scrollingOffset += rowHeight;
        }
        boolean moved = true;
        // At either end the offset that would carry past it is dropped, so the wheel cannot scroll
        // beyond its items.
        if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
            moved = false;
        }
        if (oldItem != currentItem) {
            itemsDirty = true;
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        invalidate();
        return moved;
    }
}
