/*
 * Stand-in for the pager2banner library's Banner (com.to.aboomy.pager2banner; not served by any
 * registry): a layout holding a ViewPager2 that turns its pages by itself. Written from the calls
 * in ServiceDetailActivity.kt and SpeederFragment.kt. SpeederFragment reads the same view as a
 * RelativeLayout, so this is a RelativeLayout. It also calls:
 * - setPageMargin(sideWidth, pageMargin): shows sideWidth px of each neighbouring page, pageMargin
 *   px apart;
 * - setPageTransformer(transformer): adds a page transformer;
 * - setAutoPlay(autoPlay): turns the automatic page turning (on by default) on or off;
 * - setOuterPageChangeListener(callback): registers a page-change callback.
 * While auto-play is on, attached, not dragged and holding two pages or more, it moves to the
 * next page every TURNING_TIME ms on the main thread's Handler, from the last page back to the
 * first. Pages keep their adapter positions: getCurrentPager() is the adapter position shown.
 */
package com.to.aboomy.pager2banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

public class Banner extends RelativeLayout {
    public static final long TURNING_TIME = 3000L;

    private final ViewPager2 viewPager;
    private final CompositePageTransformer transformers = new CompositePageTransformer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoPlay = true;
    private boolean dragging;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            RecyclerView.Adapter<?> adapter = viewPager.getAdapter();
            if (!canTurn() || adapter == null) {
                return;
            }
            int next = (viewPager.getCurrentItem() + 1) % adapter.getItemCount();
            // From the last page this jumps back to page 0 without animation; the library's Banner
            // loops through extra pages and keeps scrolling smoothly.
            viewPager.setCurrentItem(next, next != 0);
            handler.postDelayed(this, TURNING_TIME);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager2(context);
        viewPager.setPageTransformer(transformers);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                dragging = state == ViewPager2.SCROLL_STATE_DRAGGING;
                restartTurning();
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        viewPager.setAdapter(adapter);
        restartTurning();
    }

    public int getCurrentPager() {
        return viewPager.getCurrentItem();
    }

    /** Page margin: sideWidth px of each neighbouring page show, pageMargin px between pages. */
    public void setPageMargin(int sideWidth, int pageMargin) {
        View pages = viewPager.getChildAt(0);
        if (pages instanceof RecyclerView) {
            pages.setPadding(sideWidth + pageMargin, 0, sideWidth + pageMargin, 0);
            ((RecyclerView) pages).setClipToPadding(false);
        }
        viewPager.setOffscreenPageLimit(1);
        transformers.addTransformer(new MarginPageTransformer(pageMargin));
    }

    /** Adds a page transformer. */
    public void setPageTransformer(ViewPager2.PageTransformer transformer) {
        transformers.addTransformer(transformer);
    }

    /** Auto-play on or off. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        restartTurning();
    }

    /** Registers a page-change callback. */
    public void setOuterPageChangeListener(ViewPager2.OnPageChangeCallback callback) {
        viewPager.registerOnPageChangeCallback(callback);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartTurning();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    private boolean canTurn() {
        RecyclerView.Adapter<?> adapter = viewPager.getAdapter();
        return autoPlay && !dragging && isAttachedToWindow() && adapter != null && adapter.getItemCount() > 1;
    }

    private void restartTurning() {
        handler.removeCallbacks(turn);
        if (canTurn()) {
            handler.postDelayed(turn, TURNING_TIME);
        }
    }
}
