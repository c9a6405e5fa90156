/*
 * A single flag, true at first, gates both touch entry points: while it is false each returns
 * false before ViewPager sees the event, so the pager neither takes a drag from its children nor
 * moves by touch.
 */
package com.lorrelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager whose swiping can be switched off; while off, pages change only from code.
 */
public class EnableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public EnableViewPager(Context context) {
        super(context);
    }

    public EnableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so with paging off super is never called and ViewPager gets no
        // part of the gesture.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
