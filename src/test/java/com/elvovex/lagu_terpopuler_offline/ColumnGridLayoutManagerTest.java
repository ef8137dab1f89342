/*
 * Builds ColumnGridLayoutManager with a start count, lays out a RecyclerView at widths counted in
 * screen widths, attaches it and reads the span count the manager settles on. The asserted counts
 * all match a column width of half a screen: 2 screens give 4, and 1.2 screens tie between 2 and
 * 3.
 */
package com.elvovex.lagu_terpopuler_offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The branches of ColumnGridLayoutManager's span rule, with columns as wide as a screen's two.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's display width, the unit for every list width below.
     */
    private final int screenWidth = ScreenUtils.getScreenWidth(context);

    @Test
    public void withoutListTheCountStays() {
        // With no list to measure, computeSpanCount gives back the count it was passed.
        assertEquals(3, new ColumnGridLayoutManager(context, 2).computeSpanCount(3));
    }

    @Test
    public void zeroWidthWaitsForLayoutThenTriesAllNineCounts() {
        RecyclerView list = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 1);
        list.setLayoutManager(manager);
        // Attached at zero width, the manager keeps its start count until the next global layout.
        manager.onAttachedToWindow(list);
        assertEquals(1, manager.getSpanCount());
        // Ten screens wide, each candidate from 1 to 9 comes closer to a screen-wide column.
        list.layout(0, 0, 10 * screenWidth, 100);
        // Dispatched by hand, since nothing draws the view in the test.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(9, manager.getSpanCount());
    }

    @Test
    public void adjustmentOffKeepsTheCount() {
        Resources resources = context.getResources();
        Resources adjustOff = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Returns false for adjust_columns alone; every other boolean reads as before.
                return id != R.bool.adjust_columns && super.getBoolean(id);
            }
        };
        RecyclerView list = new RecyclerView(new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return adjustOff;
            }
        });
        // Two screens wide would give 4 with adjusting on, so 2 shows that nothing changed.
        assertEquals(2, spanCount(list, 2 * screenWidth));
    }

    @Test
    public void searchStopsWhenTheDifferenceGrowsAndKeepsTheSmallerCountOnATie() {
        // A list 1.2 screens wide: 2 and 3 columns miss half a screen by the same, 4 by more.
        assertEquals(2, spanCount(new RecyclerView(context), screenWidth * 6 / 5));
    }

    @Test
    public void attachingAgainStartsFromTheGivenCount() {
        // Two screens wide, 4 columns come closest; a second attach must not start from them.
        RecyclerView list = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        list.layout(0, 0, 2 * screenWidth, 100);
        manager.onAttachedToWindow(list);
        // Detached with a null Recycler, then attached again at the same width.
        manager.onDetachedFromWindow(list, null);
        manager.onAttachedToWindow(list);
        assertEquals(4, manager.getSpanCount());
    }

    /**
     * Always starts from 2 and lays the list out before attaching, so the count comes from the
     * first attach.
     */
    private int spanCount(RecyclerView list, int width) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        list.layout(0, 0, width, 100);
        manager.onAttachedToWindow(list);
        return manager.getSpanCount();
    }
}
