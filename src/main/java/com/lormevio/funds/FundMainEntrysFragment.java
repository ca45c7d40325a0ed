/*
 * Shows a home-screen grid of entry shortcuts split into swipeable pages of eight, with a row of
 * page dots below. The entry mode comes from the fragment arguments. It sets the pager height and
 * the layout used for each item. Cached entries are read and shown as soon as the view is built,
 * and setEntries can replace them later. A tab event recomputes the adapter's loan-page flag and
 * rebuilds every page. Item titles are then resolved again, so credit-card entries can be swapped
 * out.
 */
package com.lormevio.funds;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.nets.HomeEntryFactory;
import com.lormevio.util.AppUtils;
import com.lormevio.util.EntryNavigator;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.StringUtils;
import com.lormevio.fundnj.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;
import com.belnorex.yystat.StatFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 主页面金融服务导航页面
 **/
public class FundMainEntrysFragment extends BaseFragment implements ViewPager.OnPageChangeListener, EntrysHost {

    /**
     * Serializable so it can travel in the argument Bundle built by createArguments.
     */
    public enum EntryMode implements Serializable {
        Default, MultColor, GrayViewPager
    }

    private ViewPager pager;
    private EntryPagerAdapter adapter;
    private LinearLayout dotsLayout;
    private FrameLayout dotsWrapLayout;

    /**
     * Stays Default when no arguments or no mode value were supplied.
     */
    private EntryMode mode = EntryMode.Default;


    public static Bundle createArguments(EntryMode mode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MAIN_ENTRYS_MODE", mode);
        return bundle;
    }

    /**
     * The mode must be read before initViews, because initViews and the adapter both branch on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            Serializable serializable = getArguments().getSerializable("PARAM_MAIN_ENTRYS_MODE");
            if (serializable != null) {
                mode = (EntryMode) serializable;
            }
        }

        View view = inflater.inflate(R.layout.fragment_fund_main_entrys_2, container, false);

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        pager = (ViewPager) view.findViewById(R.id.gjj_entry_pager);
        pager.addOnPageChangeListener(this);
        // Keeps up to six pages on each side of the current one alive, so swiping does not
        // re-inflate them.
        pager.setOffscreenPageLimit(6);
        adapter = new EntryPagerAdapter(getActivity().getLayoutInflater());
        dotsWrapLayout = (FrameLayout) view.findViewById(R.id.gjj_entry_pager_dots_wrap_layout);
        dotsLayout = (LinearLayout) view.findViewById(R.id.gjj_entry_pager_dots_layout);

        pager.setAdapter(adapter);

        // Each mode gets its own pager height: 160dp for Default, 175dp for MultColor and 210dp
        // for GrayViewPager. MultColor adds the default margin above and below the entry block,
        // and GrayViewPager adds it only above.
        if (mode == EntryMode.MultColor) {
            ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
            layoutParams.height = AppUtils.dpToPx(getContext(), 175.0F);
            View entry = view.findViewById(R.id.gjj_entry_layout);
            entry.setPadding(0, getResources().getDimensionPixelSize(R.dimen.gjj_default_margin), 0, getResources().getDimensionPixelSize(R.dimen.gjj_default_margin));
        } else if (mode == EntryMode.GrayViewPager) {
            ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
            layoutParams.height = AppUtils.dpToPx(getContext(), 210.0F);
            View entry = view.findViewById(R.id.gjj_entry_layout);
            entry.setPadding(0, getResources().getDimensionPixelSize(R.dimen.gjj_default_margin), 0, 0);
        } else if (mode == EntryMode.Default) {
            ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
            layoutParams.height = AppUtils.dpToPx(getContext(), 160.0F);
        }

        // The cache key includes the skin type, so each skin keeps its own entry list.
        String cacheKey = "ENTRY_LIST_" + LormevioFund.getSkinType();
        String json = AppUtils.getLocalValue(cacheKey);
        List<GjjHomeEntryItemData> entries = JsonUtils.parseList(json, GjjHomeEntryItemData.class);
        setEntries(entries);
    }

    /**
     * A null list or a call made before initViews has created the adapter is ignored, and the
     * current pages stay as they are.
     */
    @Override
    public void setEntries(List<GjjHomeEntryItemData> entries) {

        if (adapter == null || entries == null) {
            return;
        }

        List<List<GjjHomeEntryItemData>> entryPages = new ArrayList<>();
        // Splits the entries into pages of eight, rounding up. For example, 19 entries give
        // ceil(2.375) = 3 pages: items 0–7, 8–15 and 16–18. An empty list gives zero pages.
        int pageCount = (int) Math.ceil((entries.size() * 1.0) / 8);
        for (int i = 0; i < pageCount; i++) {
            // Only the last page takes the remainder, so a sublist never runs past the end of the
            // list.
            if (i + 1 == pageCount) {
                // The sublist is copied into a new ArrayList, so each page does not depend on the
                // caller's list.
                List<GjjHomeEntryItemData> list = new ArrayList<>(entries.subList(i * 8, entries.size()));
                entryPages.add(list);
            } else {
                List<GjjHomeEntryItemData> list = new ArrayList<>(entries.subList(i * 8, (i + 1) * 8));
                entryPages.add(list);
            }
        }

        int len = (entryPages == null ? 0 : entryPages.size());

        // Dots are hidden for zero or one page, since there is nothing to swipe to.
        if (len < 2) {
            dotsWrapLayout.setVisibility(View.GONE);
        } else {
            dotsWrapLayout.setVisibility(View.VISIBLE);

            // Existing dot views are reused. Surplus dots are removed from the front, and missing
            // ones are appended until the count equals the number of pages.
            if (dotsLayout.getChildCount() > len) {
                do {
                    dotsLayout.removeViewAt(0);
                } while (dotsLayout.getChildCount() > len);
            } else if (dotsLayout.getChildCount() < len) {
                float density = getResources().getDisplayMetrics().density;
                // Each new dot is a plain View, 6dp square with a 12dp left margin, converted
                // using the screen density.
                int width = (int) (6 * density);
                int marginLeft = (int) (12 * density);

                do {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                    layoutParams.leftMargin = marginLeft;
                    dotsLayout.addView(new View(getContext()), layoutParams);
                } while (dotsLayout.getChildCount() < len);
            }
        }

        // setEntryPages also recomputes the loan-page state from a null event. The dots are set
        // directly so they match page 0 whether or not the pager reports a page change.
        adapter.setEntryPages(entryPages);
        updateDots(0);
        pager.setCurrentItem(0);
    }

    /**
     * Highlights the dot at position and greys out the others. GrayViewPager uses a grey pair of
     * drawables, and every other mode uses red and grey.
     */
    private void updateDots(int position) {
        int childCount = dotsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = dotsLayout.getChildAt(i);
            if (mode != EntryMode.GrayViewPager) {
                view.setBackgroundResource((i == position ? R.drawable.gjj_circle_dot_red : R.drawable.gjj_circle_dot_grey));
            } else {
                view.setBackgroundResource((i == position ? R.drawable.gjj_circle_dot_gray_3 : R.drawable.gjj_circle_dot_gray_4));
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateDots(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Otto subscriber for tab changes. It recomputes the loan-page flag and then forces every page
     * to be rebuilt so the swapped entries show.
     */
    @Subscribe
    public void onHomeTabUpdateEvent(HomeTabEvent event) {
        if (adapter != null) {
            adapter.updateLoanPageState(event);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds each page as a GridLayout of entry items from the list of pages supplied by
     * setEntryPages.
     */
    public class EntryPagerAdapter extends PagerAdapter {

        /**
         * Treated as the loan page until the first setEntryPages or event recomputes it.
         */
        private boolean loanPage = true;
        private LayoutInflater inflater;
        /**
         * The adapter's own list. setEntryPages replaces its contents instead of keeping the
         * caller's list.
         */
        private List<List<GjjHomeEntryItemData>> entryPages = new ArrayList<>();

        public EntryPagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, which is how
         * loan-page changes reach the shown items.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Clears the current pages first, so passing null leaves the pager empty.
         */
        public void setEntryPages(List<List<GjjHomeEntryItemData>> entryPages) {
            this.entryPages.clear();
            if (entryPages != null) {
                this.entryPages.addAll(entryPages);
            }
            updateLoanPageState(null);
            notifyDataSetChanged();
        }

        /**
         * The event may be null, as when setEntryPages calls this. The flag is whatever
         * HomeEntryFactory.isLoanPage returns for it.
         */
        public void updateLoanPageState(HomeTabEvent event) {
            loanPage = HomeEntryFactory.isLoanPage(event);
        }

        /**
         * When the tab is not the loan page, an entry whose title contains "信用卡" is replaced by
         * HomeEntryFactory.buildHomeEntry(). Entries with an empty title are always kept.
         */
        public GjjHomeEntryItemData resolveEntryItem(GjjHomeEntryItemData gjjHomeEntryItemData) {
            return !loanPage && !TextUtils.isEmpty(gjjHomeEntryItemData.getTitle()) && gjjHomeEntryItemData.getTitle().contains("信用卡") ? HomeEntryFactory.buildHomeEntry() : gjjHomeEntryItemData;
        }

        @Override
        public int getCount() {
            return entryPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Inflates a fresh page each time it is called, since getItemPosition returns
         * POSITION_NONE and nothing is reused.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.fragment_fund_main_entrys, container, false);
            GridLayout entryList = (GridLayout) view.findViewById(R.id.gjj_entry_list);
            List<GjjHomeEntryItemData> entries = entryPages.get(position);

            // Adds four zero-size filler views, each with a column weight of 1.0 in columns 0–3.
            // This gives the grid four columns of equal width before any items are added.
            for (int i = 0; i < 4; i++) {
                View fillView = new View(getContext());
                entryList.addView(fillView);
                GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) fillView.getLayoutParams();
                layoutParams.height = 0;
                layoutParams.width = 0;
                GridLayout.Spec columnSpec = GridLayout.spec(i, 1, 1.0F);
                layoutParams.columnSpec = columnSpec;
                fillView.setLayoutParams(layoutParams);

            }

            for (int i = 0; i < entries.size(); i++) {
                View itemView = null;

                // GrayViewPager and any other mode besides Default and MultColor fall through to
                // the third item layout.
                if (mode == EntryMode.Default) {
                    itemView = inflater.inflate(R.layout.list_home_entry_item, entryList, false);
                } else if (mode == EntryMode.MultColor) {
                    itemView = inflater.inflate(R.layout.list_home_entry_item_2, entryList, false);
                } else {
                    itemView = inflater.inflate(R.layout.list_home_entry_item_3, entryList, false);
                }
                // Entries are resolved when the page is inflated, so a later change to loanPage
                // only shows after the page is rebuilt.
                final GjjHomeEntryItemData entry = resolveEntryItem(entries.get(i));
                SimpleDraweeView iconImg = (SimpleDraweeView) itemView.findViewById(R.id.home_entry_item_icon);
                TextView desc = (TextView) itemView.findViewById(R.id.home_entry_item_desc);
                iconImg.setImageURI(EntryNavigator.getImageUri(inflater.getContext(), entry.getImg()));
                desc.setText(entry.getTitle());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EntryNavigator.openEntry(inflater.getContext(), getFragmentManager(), entry);
                        // Analytics are only recorded when the host is FundHomeActivity. One key
                        // uses the 1-based page number and the other uses the entry title
                        // converted by StringUtils.toStatKey.
                        if (inflater.getContext() instanceof FundHomeActivity) {
                            MobclickAgent.onEvent(inflater.getContext(), "Home_entrance_" + (position + 1));
                            StatFacade.trackEvent(inflater.getContext(), "Home_entrance_" + StringUtils.toStatKey(entry.getTitle()), null);
                        }

                    }
                });
                entryList.addView(itemView);

            }

            // The page is added to the container and the same view is returned as the key object.
            // This is why isViewFromObject can compare by identity and destroyItem can cast the
            // object back to a View.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
