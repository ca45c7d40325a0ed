/*
 * Shows a ViewPager of banner images built from GjjHomeEntryItemData. setItems replaces the list
 * and forces every page to rebuild. instantiateItem loads each item's image through EntryNavigator
 * and makes a tap on the page open that entry, logging the tap to two analytics services.
 */
package com.lormevio.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.fundnj.R;
import com.lormevio.util.EntryNavigator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.belnorex.yystat.StatFacade;

import java.util.ArrayList;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;

    private List<GjjHomeEntryItemData> items = new ArrayList<>();

    /**
     * Passed to EntryNavigator.openEntry when a banner is tapped.
     */
    FragmentManager fragmentManager;

    public BannerPagerAdapter(LayoutInflater inflater, FragmentManager fragmentManager) {
        this.inflater = inflater;
        this.fragmentManager = fragmentManager;
    }

    /**
     * POSITION_NONE makes the pager drop and re-create every page after setItems, so no page keeps
     * an old image or click target.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * A null list leaves the banner empty.
     */
    public void setItems(List<GjjHomeEntryItemData> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.banner_home_item, container, false);
        SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.image);

        final GjjHomeEntryItemData item = items.get(position);
        String imgUrl = item.getImg();
        img.setImageURI(EntryNavigator.getImageUri(inflater.getContext(), imgUrl));

        // The entry is opened first, and then the same event name is sent to both MobclickAgent
        // and StatFacade.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EntryNavigator.openEntry(inflater.getContext(), fragmentManager, item);
                MobclickAgent.onEvent(inflater.getContext(), "Home_loopDisplayView");
                StatFacade.trackEvent(inflater.getContext(), "Home_loopDisplayView", null);

            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
