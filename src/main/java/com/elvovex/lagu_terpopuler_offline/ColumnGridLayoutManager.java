package com.elvovex.lagu_terpopuler_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link RecyclerView.LayoutManager} implementation which provides
 * similar functionality to {@link GridLayoutManager} except that the number of
 * columns is adjusted to the {@link RecyclerView RecyclerView}'s measured width.
 *
 * By default, each item occupies 1 span. You can change it by providing a custom
 * {@link GridLayoutManager.SpanSizeLookup} instance via {@link #setSpanSizeLookup(GridLayoutManager.SpanSizeLookup)}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * current span count.
     */
    protected int spanCount;

    /**
     * span count given at construction; each computation starts from it.
     */
    protected final int baseSpanCount;

    /**
     * managed {@link RecyclerView}.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    /**
     * The second argument is GridLayoutManager's span count, so columnWidthDp becomes the initial
     * span count through the overridden setSpanCount.
     */
    public ColumnGridLayoutManager(Context context, int columnWidthDp) {
        super(context, columnWidthDp);
        this.baseSpanCount = columnWidthDp;
    }

    /**
     * Our own method for correctly computing the span count for
     * this {@link ColumnGridLayoutManager} instance.
     *
     * Tries up to nine span counts starting at the given one and picks the one
     * whose column width comes closest to the screen width divided by the given span count.
     *
     * @param spanCount - default span count from super class.
     * @return adjusted span count depending upon {@link RecyclerView} width
     */
    protected final int computeSpanCount(final int spanCount) {

        // spanCount must be at least 1; 0 would divide by zero when computing the column width.
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {

            return spanCount;

        } else if (recyclerView.getWidth() == 0) {

            // RecyclerView's width hasn't been set yet. We'll have to
            // wait... Set a holding pattern until then.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

        } else
            if (ScreenUtils.shouldAdjustColumns(recyclerView.getContext())) {

                // Candidates run from spanCount to spanCount + 8, so the result is never below
                // spanCount.
                int listWidthPx = recyclerView.getWidth();
                int columnWidthPx = ScreenUtils.getScreenWidth(recyclerView.getContext())
                        / spanCount;

                // For example, with a screen of 1080, spanCount 2 and a list of 2000, the target
                // column is 540. The differences are 460, 126, 40, then 140, so the search stops
                // and returns 4.
                int bestSpan = spanCount;

                // Stop as soon as the difference starts growing again.
                int nDiff = Integer.MAX_VALUE, nBestDiff = Integer.MAX_VALUE, nPrevDiff = Integer.MAX_VALUE;

                for (int iSpan = 0; iSpan < 9; ++iSpan) {

                    nDiff = Math.abs((listWidthPx / (spanCount + iSpan)) - columnWidthPx);
                    // The comparison is strict, so on a tie the smaller span count is kept.
                    if (nDiff < nBestDiff) {
                        nBestDiff = nDiff;
                        bestSpan = spanCount + iSpan;
                    } else if (nDiff > nPrevDiff) {
                        return bestSpan;
                    }
                    nPrevDiff = nDiff;
                }
                return bestSpan;
            } else {
                return spanCount;
            }
            // This is reached only when the width is 0. A listener is added on each such call, and
            // the count stays unchanged until layout.
            return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef =
                new WeakReference<>(recyclerView);
        // Each attach starts from the count given at construction, so repeated attaches give the
        // same count for the same width.
        setSpanCount(computeSpanCount(this.baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef =
                new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // This keeps the field in sync, including when called from the superclass constructor and
        // from the layout listener.
        this.spanCount = spanCount;
    }

    /**
     * Recompute the span count after the
     * {@link android.view.ViewTreeObserver} has layed out the
     * list's view and it's {@link RecyclerView} has a width > 0.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * This holds a strong reference to the list until the listener removes itself.
         */
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // The listener removes itself first so it fires only once. It then casts the list's
            // current layout manager, which must be a GridLayoutManager.
            final View view = this.recyclerView;

            // removeGlobalOnLayoutListener is the only name available before JELLY_BEAN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.baseSpanCount));
        }
    }
}
