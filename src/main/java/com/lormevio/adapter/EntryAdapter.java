/*
 * Feeds a RecyclerView of home-screen entries, each an icon and a title that opens its entry
 * through EntryNavigator when tapped. The row layout comes from the EntryMode given at
 * construction. resolveEntry may swap an entry at bind time, depending on the loanPage state that
 * refreshLoanPageState reads from HomeEntryFactory. Because the swap happens in bindEntry, calling
 * refreshLoanPageState changes rows only when they are bound again. setItems refreshes that state
 * with a null event before it notifies the change.
 */
package com.lormevio.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.fundnj.R;
import com.lormevio.funds.FundHomeActivity;
import com.lormevio.funds.FundMainEntrysFragment;
import com.lormevio.nets.HomeEntryFactory;
import com.lormevio.util.EntryNavigator;
import com.lormevio.util.StringUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.belnorex.yystat.StatFacade;

import java.util.ArrayList;
import java.util.List;

public class EntryAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<GjjHomeEntryItemData> items = new ArrayList<>();


    /**
     * Starts as true, so no entry is swapped until refreshLoanPageState has run.
     */
    private boolean loanPage = true;


    /**
     * A null style passed to the constructor keeps Default.
     */
    private FundMainEntrysFragment.EntryMode style = FundMainEntrysFragment.EntryMode.Default;

    private FragmentManager fragmentManager;

    /**
     * A non-null list is copied, so a later setItems leaves the caller's list as it was.
     */
    public EntryAdapter(Context context, FragmentManager fragmentManager, List<GjjHomeEntryItemData> items, FundMainEntrysFragment.EntryMode style) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        if (items != null) {
            this.items = new ArrayList<>(items);
        }
        if (style != null) {
            this.style = style;
        }
    }

    /**
     * A null list empties the adapter. The loan state is recomputed from a null event before the
     * notify call, so the rebound rows use the new state.
     */
    public void setItems(List<GjjHomeEntryItemData> items) {
        if (this.items != null) {
            this.items.clear();
        } else {
            this.items = new ArrayList<>();
        }
        if (items != null) {
            this.items.addAll(items);
        }
        refreshLoanPageState(null);
        notifyDataSetChanged();
    }

    /**
     * Changes no rows on its own; rows already shown pick up the new state only after a notify
     * call rebinds them.
     */
    public void refreshLoanPageState(HomeTabEvent event) {
        this.loanPage = HomeEntryFactory.isLoanPage(event);
    }

    /**
     * While loanPage is false, an entry whose title contains "信用卡" is replaced by
     * HomeEntryFactory.buildHomeEntry(). The replacement is used for both display and click. All
     * other entries pass through unchanged.
     */
    public GjjHomeEntryItemData resolveEntry(GjjHomeEntryItemData entry) {
        if (!loanPage && !TextUtils.isEmpty(entry.getTitle()) && entry.getTitle().contains("信用卡")) {
            return HomeEntryFactory.buildHomeEntry();
        }
        return entry;
    }

    /**
     * Returns the base RecyclerView.Adapter result, which is NO_ID.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Caches the root, icon and title views of one row. The row's root view must be a
     * RelativeLayout, and its width is forced to match the parent whatever the layout declares.
     */
    class EntryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout root;
        SimpleDraweeView icon;
        TextView description;

        public EntryViewHolder(View v) {
            super(v);
            this.root = (RelativeLayout) v;
            root.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            icon = (SimpleDraweeView) root.findViewById(R.id.home_entry_item_icon);
            description = (TextView) root.findViewById(R.id.home_entry_item_desc);
        }
    }

    /**
     * viewType is ignored: every row uses the layout for the adapter's style, and any mode other
     * than Default and MultColor falls to the third layout.
     */
    public EntryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        if (style == FundMainEntrysFragment.EntryMode.Default) {
            return new EntryViewHolder(LayoutInflater.from(context).inflate(R.layout.list_home_entry_item, parent, false));
        } else if (style == FundMainEntrysFragment.EntryMode.MultColor) {
            return new EntryViewHolder(LayoutInflater.from(context).inflate(R.layout.list_home_entry_item_2, parent, false));
        } else {
            return new EntryViewHolder(LayoutInflater.from(context).inflate(R.layout.list_home_entry_item_3, parent, false));
        }
    }

    public void bindEntry(final EntryViewHolder holder, int position) {
        final GjjHomeEntryItemData item = resolveEntry(items.get(position));


        // A recycled holder can carry an animation from its previous position, so the animation is
        // cleared before rebinding.
        holder.itemView.clearAnimation();
        holder.icon.setImageURI(EntryNavigator.getImageUri(context, item.getImg()));
        holder.description.setText(item.getTitle());

        // The listener captures the resolved item, so a tap opens the replacement whenever one was
        // substituted.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EntryNavigator.openEntry(context, fragmentManager, item);
                // Analytics are sent only when the adapter's context is a FundHomeActivity. The
                // event name is "Home_entrance_" followed by the title passed through
                // StringUtils.toStatKey.
                if (context instanceof FundHomeActivity) {
                    MobclickAgent.onEvent(context, "Home_entrance_" + StringUtils.toStatKey(item.getTitle()));
                    StatFacade.trackEvent(context, "Home_entrance_" + StringUtils.toStatKey(item.getTitle()), null);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindEntry((EntryViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

}
