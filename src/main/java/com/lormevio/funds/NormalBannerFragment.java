/*
 * Shows banners either as a self-advancing ViewPager carousel with indicator dots or as a vertical
 * list of tiles, chosen by the BannerLayoutMode in the arguments. onCreateView reads the mode.
 * bindViews sizes the views, loads a JSON banner list cached locally per skin type and passes it
 * to setBanners, which rebuilds the dots or tiles. Auto-scroll is a handler loop: startAutoScroll
 * posts autoScrollRunnable, which moves to the next page, and onPageSelected schedules it again,
 * so any page change restarts the 4-second wait; release and onDestroyView cancel it. The banner
 * area is shown only while the title matches the literal checked in onCreateView, first from local
 * settings and later from HomeTabEvent.
 */
package com.lormevio.funds;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lormevio.adapter.BannerPagerAdapter;
import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.fundnj.R;
import com.lormevio.ui.PullRefreshLayout;
import com.lormevio.ui.viewpager.ViewPagerHelper;
import com.lormevio.util.AppUtils;
import com.lormevio.util.EntryNavigator;
import com.lormevio.util.JsonUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;
import com.belnorex.yystat.StatFacade;

import java.io.Serializable;
import java.util.List;

public class NormalBannerFragment extends BaseFragment implements
  BannerCallback, PullRefreshLayout.ScrollListener {
  /**
   * Only stored and returned for callers of isLoaded and setLoaded; nothing in this class reads
   * it.
   */
  private boolean loaded;

  /**
   * Layered, Layered2 and High all use the pager carousel and differ in sizing, background and dot
   * drawables. Tile uses tileLayout. createArgs puts the value into the arguments Bundle.
   */
  public static enum BannerLayoutMode implements Serializable {
    /**
     * 轮播图模式，有点
     */
    Layered,
    /**
     * 平铺模式
     */
    Tile,
    /**
     * 轮播图模式，覆写顶部的高度
     */
    High,

    Layered2,
  }

  private ViewPager bannerPager;
  private LinearLayout dotsLayout;
  private LinearLayout tileLayout;
  private BannerPagerAdapter bannerAdapter;
  /**
   * Bound to the main looper so autoScrollRunnable runs on the UI thread, where the pager may be
   * changed.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  private BannerLayoutMode layoutMode = BannerLayoutMode.Layered;
  private View bannerLayout;

  public static Bundle createArgs(BannerLayoutMode mode) {
    Bundle args = new Bundle();
    args.putSerializable("PARAM_BANNER_LAYOUT_MODE", mode);
    return args;
  }

  /**
   * Advances one page and wraps to the start: with 3 items, index 2 goes to 0. It does not post
   * itself again; the onPageSelected that follows calls startAutoScroll to schedule the next step.
   */
  private Runnable autoScrollRunnable = new Runnable() {
    @Override
    public void run() {
      int count = bannerAdapter.getCount();
      int currIndex = bannerPager.getCurrentItem();
      bannerPager.setCurrentItem((currIndex + 1) % count);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without arguments or a stored mode, the field keeps its default of Layered.
    if (getArguments() != null) {
      Serializable obj = getArguments().getSerializable("PARAM_BANNER_LAYOUT_MODE");
      if (obj != null) {
        layoutMode = (BannerLayoutMode) obj;
      }
    }
    View view = inflater.inflate(R.layout.fragment_normal_banner, container, false);
    bindViews(view);
    // The default is the same literal as the one compared, so the banner shows when no title is
    // stored.
    if ("贷款".equals(AppUtils.getLocalValueOrDefault("LOAN_PAGE_INFO_TITLE", "贷款"))){
      bannerLayout.setVisibility(View.VISIBLE);
    } else{
      bannerLayout.setVisibility(View.GONE);
    }
    return view;
  }

  @Subscribe
  public void onHomeTabUpdateEvent(HomeTabEvent event) {
    // bannerLayout is null until onCreateView binds the views, so an event that arrives earlier is
    // ignored.
    if (bannerLayout != null) {
      if ("贷款".equals(event.getTitle())) {
        bannerLayout.setVisibility(View.VISIBLE);
      } else {
        bannerLayout.setVisibility(View.GONE);
      }
    }
  }

  private void bindViews(View view) {
    bannerLayout = view.findViewById(R.id.gjj_banner_layout);
    dotsLayout = (LinearLayout) view.findViewById(R.id.gjj_banner_dots);
    bannerPager = (ViewPager) view.findViewById(R.id.gjj_banner);
    tileLayout = (LinearLayout) view.findViewById(R.id.gjj_banner_tile_layout);
    FrameLayout.LayoutParams lp;

    // High mode removes the padding here; below, it sets the pager's top margin to zero and its
    // height to the header height.
    if (layoutMode == BannerLayoutMode.High) {
      bannerLayout.setPadding(0, 0, 0, 0);
    }

    // The banner list is cached per skin type. setItems accepts a null or empty list.
    String bannerListStr = AppUtils.getLocalValue("BANNER_LIST_"
      + LormevioFund.getSkinType());
    List<GjjHomeEntryItemData> bannerList = JsonUtils.parseList(bannerListStr, GjjHomeEntryItemData.class);

    if (layoutMode == BannerLayoutMode.Layered || layoutMode == BannerLayoutMode.Layered2 || layoutMode == BannerLayoutMode.High) {
      if (layoutMode == BannerLayoutMode.High) {
        // These casts require the pager's parent to be a FrameLayout, and setTopMargins needs the
        // same.
        lp = (FrameLayout.LayoutParams) bannerPager.getLayoutParams();
        lp.topMargin = 0;
        bannerPager.setLayoutParams(lp);
        setTopHeight(FundHomeActivity.getHeaderHeight(getActivity()));
        bannerPager.setBackgroundResource(R.drawable.gjj_top_bg);
      } else {
        lp = (FrameLayout.LayoutParams) bannerPager.getLayoutParams();
        lp.height = computeBannerHeight(getActivity());
        bannerPager.setLayoutParams(lp);
      }
      dotsLayout.setVisibility(View.VISIBLE);
      bannerPager.setVisibility(View.VISIBLE);
      tileLayout.setVisibility(View.GONE);
      bannerPager.addOnPageChangeListener(new BannerPageChangeListener());
      ViewPagerHelper.enableScrollSpeed(bannerPager);
      bannerAdapter = new BannerPagerAdapter(getActivity().getLayoutInflater(), getFragmentManager());
      bannerPager.setAdapter(bannerAdapter);
      setBanners(bannerList);
    } else {
      dotsLayout.setVisibility(View.GONE);
      bannerPager.setVisibility(View.GONE);
      tileLayout.setVisibility(View.VISIBLE);
      setBanners(bannerList);
    }
  }

  /**
   * The height is 0.2777 of the screen width in pixels, truncated: a screen 1080 pixels wide gives
   * 299.
   */
  public static int computeBannerHeight(Activity activity) {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int w = metrics.widthPixels;
    return (int) (w * 0.2777);
  }

  @Override
  public void setBanners(List<GjjHomeEntryItemData> items) {
    if (layoutMode == BannerLayoutMode.Layered || layoutMode == BannerLayoutMode.Layered2 || layoutMode == BannerLayoutMode.High) {
      bannerAdapter.setItems(items);
      // The pager is hidden when there are no items. With fewer than two there is nothing to
      // rotate, so scrolling stops and the dots are hidden.
      int count = items == null ? 0 : items.size();
      if (items != null && items.size() > 0) {
        bannerPager.setVisibility(View.VISIBLE);
      } else {
        bannerPager.setVisibility(View.GONE);
      }
      if (count < 2) {
        release();
        dotsLayout.setVisibility(View.GONE);
      } else {
        dotsLayout.setVisibility(View.VISIBLE);

        // keep one indicator dot per banner item
        if (dotsLayout.getChildCount() > count) {
          // The do-while loops are sound because the enclosing test already ensures at least one
          // removal or addition. Dots are removed from the start, which works because they are
          // identical views.
          do {
            dotsLayout.removeViewAt(0);
          } while (dotsLayout.getChildCount() > count);
        } else if (dotsLayout.getChildCount() < count) {
          // New dots are 6 dp square with 12 dp of left spacing, converted to pixels by screen
          // density; at density 3 that is 18 and 36 pixels.
          float density = getResources().getDisplayMetrics().density;
          final int DOT_SIZE = (int) (6 * density);
          final int DOT_SPACING = (int) (12 * density);
          do {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DOT_SIZE, DOT_SIZE);
            lp.leftMargin = DOT_SPACING;
            View dot = new View(getContext());
            dotsLayout.addView(dot, lp);
          } while (dotsLayout.getChildCount() < count);
        }
        // Dots are added without a background, so they are painted for the current page before
        // rotation begins.
        updateDots(bannerPager.getCurrentItem());
        startAutoScroll();
      }
    } else {
      tileLayout.removeAllViews();
      if (items != null && items.size() > 0) {
        tileLayout.setVisibility(View.VISIBLE);
        for (final GjjHomeEntryItemData item : items) {
          // Inflated with no parent, the item has no layout params until addView gives it
          // LinearLayout defaults, which is why the params are read only after adding it.
          View itemView = LayoutInflater.from(getContext()).inflate(
            R.layout.banner_home_item, null);
          tileLayout.addView(itemView);
          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView
            .getLayoutParams();
          int height = computeBannerHeight(getActivity());

          lp.height = height;
          lp.topMargin = getResources().getDimensionPixelSize(R.dimen.gjj_default_margin);
          itemView.setLayoutParams(lp);
          SimpleDraweeView image = (SimpleDraweeView) itemView.findViewById(R.id.image);

          image.setImageURI(EntryNavigator.getImageUri(getContext(), item.getImg()));
          itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // Opens the entry and reports the same event name to both analytics services.
              EntryNavigator.openEntry(getContext(), getFragmentManager(), item);
              MobclickAgent.onEvent(getContext(), "Home_loopDisplayView");
              StatFacade.trackEvent(getContext(), "Home_loopDisplayView", null);
            }
          });
        }
      } else {
        tileLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Highlights the dot whose index equals the page position. The selected and unselected drawables
   * depend on the mode, and Layered's pair covers any mode not named.
   */
  private void updateDots(int position) {
    int count = dotsLayout.getChildCount();
    View childAt;
    for (int i = 0; i < count; i++) {
      childAt = dotsLayout.getChildAt(i);

      if (layoutMode == BannerLayoutMode.High) {
        childAt.setBackgroundResource(i == position ? R.drawable.gjj_circle_dot_white_2 : R.drawable.gjj_circle_dot_red);
      } else if (layoutMode == BannerLayoutMode.Layered2) {
        childAt.setBackgroundResource(i == position ? R.drawable.gjj_circle_dot_gray_3 : R.drawable.gjj_circle_dot_gray_4);
      } else {
        childAt.setBackgroundResource(i == position ? R.drawable.gjj_circle_dot_red : R.drawable.gjj_circle_dot_grey);
      }
    }
  }

  public void startAutoScroll() {
    if ((layoutMode == BannerLayoutMode.Layered || layoutMode == BannerLayoutMode.Layered2 || layoutMode == BannerLayoutMode.High) &&
      (bannerAdapter.getCount() > 1)) {
      // Removing first keeps at most one run pending, so a manual swipe pushes the next automatic
      // step a full 4 seconds away.
      handler.removeCallbacks(autoScrollRunnable);
      handler.postDelayed(autoScrollRunnable, 4000L);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels any pending auto-scroll so the runnable cannot touch the pager after its view is
    // gone.
    release();
  }

  @Override
  public void release() {
    // Tile mode never posts the runnable, so it has nothing to cancel.
    if (layoutMode == BannerLayoutMode.Layered || layoutMode == BannerLayoutMode.Layered2 || layoutMode == BannerLayoutMode.High) {
      handler.removeCallbacks(autoScrollRunnable);
    }
  }

  private class BannerPageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
      updateDots(position);
      startAutoScroll();
    }
  }

  @Override
  public int getStatusBarHeight() {
    return FundHomeActivity.getHeaderHeight(getActivity());
  }

  @Override
  public int getTopBgHeight() {
    // Returns the requested layout size, not the measured one, so the value can be a layout
    // constant such as MATCH_PARENT rather than pixels.
    return bannerPager.getLayoutParams().height;
  }

  @Override
  public int getTopBgWidth() {
    return bannerPager.getLayoutParams().width;
  }

  @Override
  public void setTopHeight(int height) {
    ViewGroup.LayoutParams lp = bannerPager.getLayoutParams();
    lp.height = height;
    bannerPager.setLayoutParams(lp);
  }

  @Override
  public void setTopWidth(int width) {
    ViewGroup.LayoutParams lp = bannerPager.getLayoutParams();
    lp.width = width;
    bannerPager.setLayoutParams(lp);
  }

  @Override
  public void setTopMargins(int left, int top, int right, int bottom) {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bannerPager.getLayoutParams();
    lp.setMargins(left, top, right, bottom);
    bannerPager.setLayoutParams(lp);
  }

  @Override
  public boolean canRefresh() {
    // Pull-to-refresh is refused, and the scroll callbacks below do nothing.
    return false;
  }

  @Override
  public void onRefreshStateChanged(boolean begin) {
  }

  @Override
  public void onPullProgress(float progress) {
  }

  @Override
  public boolean isLoaded() {
    return loaded;
  }

  @Override
  public void setLoaded(boolean state) {
    loaded = state;
  }

  @Override
  public void setScrimAlpha(float alpha) {
  }
}
