// Stand-in for andraskindler's QuickScroll (library not served): an index strip at the right edge that jumps its list to the item under the finger and shows that item's section.
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class QuickScroll extends View {
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float stripWidth;
    private ListView listView;
    private Scrollable scrollable;
    private int handleColor, handleActiveColor;
    private int fixedSize = 1;
    private String indicator;
    private float touchY;

    public QuickScroll(Context context) {
        this(context, null);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        stripWidth = dp(24);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /** Binds the strip to listView, whose items scrollable describes; type and style pick nothing here. */
    public void init(int type, ListView listView, Scrollable scrollable, int style) {
        this.listView = listView;
        this.scrollable = scrollable;
        invalidate();
    }

    /** The popup is as wide as this many characters. */
    public void setFixedSize(int characters) {
        fixedSize = Math.max(1, characters);
    }

    public void setTextSize(int unit, float size) {
        textPaint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
    }

    public void setPopupColor(int backgroundColor, int borderColor, int borderWidthDp, int textColor, float transparency) {
        int alpha = Math.round(255 * transparency);
        popupPaint.setColor(backgroundColor);
        popupPaint.setAlpha(alpha);
        borderPaint.setColor(borderColor);
        borderPaint.setAlpha(alpha);
        borderPaint.setStrokeWidth(dp(borderWidthDp));
        textPaint.setColor(textColor);
    }

    public void setHandlebarColor(int inactiveColor, int activeColor, int borderColor) {
        handleColor = inactiveColor;
        handleActiveColor = activeColor;
        handlePaint.setColor(inactiveColor);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Items of the list not counting its header and footer views. */
    private int itemCount() {
        return listView == null ? 0 : listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = itemCount();
        int action = event.getActionMasked();
        // Touches that start off the strip, or on an empty list, go on to the views below.
        if (action == MotionEvent.ACTION_DOWN && (count <= 0 || scrollable == null || event.getX() < getWidth() - stripWidth))
            return false;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || count <= 0) {
            indicator = null;
            handlePaint.setColor(handleColor);
        } else {
            touchY = Math.max(0, Math.min(getHeight() - 1, event.getY()));
            int position = (int) (touchY / getHeight() * count);
            // groupPosition is always 0 in this stub, which binds only a plain ListView; the
            // library passes the group position when the list is an ExpandableListView.
            indicator = scrollable.getIndicatorForPosition(position, 0);
            listView.setSelection(listView.getHeaderViewsCount() + scrollable.getScrollPosition(position, 0));
            handlePaint.setColor(handleActiveColor);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (itemCount() <= 0) return;
        float barWidth = dp(4), right = getWidth() - (stripWidth - barWidth) / 2;
        canvas.drawRoundRect(new RectF(right - barWidth, 0, right, getHeight()), barWidth / 2, barWidth / 2, handlePaint);
        if (indicator == null) return;
        float size = textPaint.getTextSize() * (fixedSize + 1) * 0.75f;
        float top = Math.max(0, Math.min(getHeight() - size, touchY - size / 2));
        RectF popup = new RectF(getWidth() - stripWidth - size - dp(8), top, getWidth() - stripWidth - dp(8), top + size);
        canvas.drawRoundRect(popup, dp(8), dp(8), popupPaint);
        if (borderPaint.getStrokeWidth() > 0) canvas.drawRoundRect(popup, dp(8), dp(8), borderPaint);
        canvas.drawText(indicator, popup.centerX(), popup.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
