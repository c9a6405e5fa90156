package ru.tinkoff.scrollingpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for ru.tinkoff.scrollingpagerindicator (not served by any registry here): a row of dots,
 * one per page of the attached ViewPager, the current page's dot larger and in another colour. When
 * more pages than fit are there, the row shows the dots around the current one. It follows page
 * changes and changes of the adapter's page count.
 */
public class ScrollingPagerIndicator extends View {

    private static final int DOT_COLOR = 0x80808080;
    private static final int SELECTED_DOT_COLOR = 0xFF2196F3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private final float selectedDotSize;
    private final float spacing;
    private int count;
    private int current;

    private ViewPager pager;
    private PagerAdapter adapter;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            current = position;
            invalidate();
        }
    };
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            update();
        }
    };

    public ScrollingPagerIndicator(Context context) {
        this(context, null);
    }

    public ScrollingPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        dotSize = 6 * density;
        selectedDotSize = 8 * density;
        spacing = 8 * density;
    }

    public void attachToPager(ViewPager viewPager) {
        if (pager != null) pager.removeOnPageChangeListener(pageListener);
        if (adapter != null) adapter.unregisterDataSetObserver(adapterObserver);
        pager = viewPager;
        adapter = viewPager.getAdapter();
        pager.addOnPageChangeListener(pageListener);
        if (adapter != null) adapter.registerDataSetObserver(adapterObserver);
        update();
    }

    private void update() {
        count = adapter == null ? 0 : adapter.getCount();
        current = pager == null ? 0 : pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private float pitch() {
        return selectedDotSize + spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(count * pitch() + getPaddingLeft() + getPaddingRight());
        int height = (int) Math.ceil(selectedDotSize + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 0) return;
        int room = (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) / pitch());
        int shown = Math.max(1, Math.min(count, room));
        int first = Math.max(0, Math.min(current - shown / 2, count - shown));
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - shown * pitch()) / 2 + pitch() / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = first; i < first + shown; i++, x += pitch()) {
            boolean selected = i == current;
            paint.setColor(selected ? SELECTED_DOT_COLOR : DOT_COLOR);
            canvas.drawCircle(x, y, (selected ? selectedDotSize : dotSize) / 2, paint);
        }
    }
}
