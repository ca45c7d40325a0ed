/*
 * Builds one ViewPager page per account. Each page shows either a prompt to query the account
 * (type -1) or a balance card whose look depends on the BalanceMode chosen at construction.
 * updateAccounts replaces the list and forces every page to be rebuilt. instantiateItem inflates
 * the mode's layout, wires the clicks and hands the views to bindAccountView, which sets
 * visibility, padding, text and the eye icon. A per-account flag kept through AppUtils local
 * values decides whether the amount is masked; the eye button flips it through
 * toggleBalanceVisibility and then rebinds. The page marked for highlighting animates its amount
 * from 0.00 up to the parsed balance.
 */
package com.lormevio.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.data.GjjDefaultUserData;
import com.lormevio.fundnj.R;
import com.lormevio.funds.FundMainBalanceFragment;
import com.lormevio.ui.NumberAnimation;
import com.lormevio.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BalancePagerAdapter extends PagerAdapter {

    /**
     * Used both to inflate pages and as the source of the Context for strings, colors and dp
     * conversion.
     */
    private LayoutInflater inflater;

    /**
     * This is the live list that getAccounts returns. updateAccounts clears and refills it rather
     * than replacing it, so the reference stays the same.
     */
    private List<GjjDefaultUserData.AccountInfoEntity> accounts = new ArrayList<>();
    /**
     * Fixed for the adapter's lifetime; it selects the layout, text sizes, paddings and icons used
     * for every page.
     */
    private FundMainBalanceFragment.BalanceMode balanceStyle;
    private OnAccountClickListener listener;
    /**
     * Length in milliseconds of the count-up animation for a highlighted balance.
     */
    private final int animationDuration = 1200;

    public List<GjjDefaultUserData.AccountInfoEntity> getAccounts() {
        return accounts;
    }

    /**
     * A page is bound with highlight on only when highlightEnabled is true and its position equals
     * highlightPosition, and this is checked only when the page is instantiated.
     */
    private boolean highlightEnabled = false;
    private int highlightPosition = 0;

    public BalancePagerAdapter(LayoutInflater inflater, FundMainBalanceFragment.BalanceMode balanceStyle) {
        this.inflater = inflater;
        this.balanceStyle = balanceStyle;
    }

    public void setListener(OnAccountClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returning POSITION_NONE makes the ViewPager treat every existing page as gone after
     * notifyDataSetChanged. All pages are then destroyed and re-instantiated, so they are rebound
     * with the new data and highlight settings.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Receives the account behind a page when the page, its detail link or its query layout is
     * tapped.
     */
    public interface OnAccountClickListener{
        void onAccountClick(GjjDefaultUserData.AccountInfoEntity data);
    }

    /**
     * A null list leaves the adapter empty, and getCount returns 0. The highlight settings are
     * stored before notifyDataSetChanged so that the rebuilt pages see them; for example,
     * updateAccounts(list, true, 1) animates only the second page.
     */
    public void updateAccounts(List<GjjDefaultUserData.AccountInfoEntity> accounts, boolean highlightEnabled, int highlightPosition) {
        this.highlightEnabled = highlightEnabled;
        this.highlightPosition = highlightPosition;
        this.accounts.clear();
        if (accounts != null) {
            this.accounts.addAll(accounts);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Flips the stored visibility flag, then rebinds the same views with highlight off, so a
     * toggle never replays the count-up. Any stored value other than "false" becomes "false",
     * including the default "true" for an account with no entry yet. The key must be built exactly
     * as in bindAccountView, or the two methods would read different flags.
     */
    private void toggleBalanceVisibility(GjjDefaultUserData.AccountInfoEntity data,
                                         View queryGjjLayout,
                                         LinearLayout balanceLayout,
                                         TextView detailLink,
                                         TextView extendedTip,
                                         TextView balance,
                                         TextView balanceTip,
                                         ImageView eyeBtn) {
        // Per-account flag: "false" means the balance is hidden
        String key = "LOCAL_USER_DEFAULT_EYE_CONTROL_KEY_" + data.getCaccount() + "_" + data.getBusinessType() + "_" + data.getType();
        String value = AppUtils.getLocalValueOrDefault(key, "true");

        if (value.equals("false")) {
            AppUtils.setLocalValue(key, "true");
        } else {
            AppUtils.setLocalValue(key, "false");
        }
        bindAccountView(false, data, queryGjjLayout, balanceLayout, detailLink, extendedTip, balance, balanceTip, eyeBtn);
    }

    /**
     * Fills one page from an account. The highlight argument matters only for a visible, parsed
     * balance: it reserves the final width and starts the count-up from 0.00. A second call on the
     * same views, as toggleBalanceVisibility makes, resets the padding, text, minimum width and
     * icon each time.
     */
    private void bindAccountView(boolean highlight, final GjjDefaultUserData.AccountInfoEntity data,
                                 View queryGjjLayout,
                                 LinearLayout balanceLayout,
                                 TextView detailLink,
                                 TextView extendedTip,
                                 TextView balance,
                                 TextView balanceTip,
                                 ImageView eyeBtn) {
        // Type -1 marks an account with no balance to show, so the page offers the query layout
        // instead of the balance card.
        if (data.getType() == -1) {
            queryGjjLayout.setVisibility(View.VISIBLE);
            balanceLayout.setVisibility(View.GONE);

            // Wave mode never changes the detail link's visibility, which leaves it as the layout
            // declares it.
            if (balanceStyle == FundMainBalanceFragment.BalanceMode.Default || balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                detailLink.setVisibility(View.GONE);
            }
            extendedTip.setVisibility(View.GONE);
        } else {
            queryGjjLayout.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.VISIBLE);

            if (balanceStyle == FundMainBalanceFragment.BalanceMode.Default || balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                detailLink.setVisibility(View.VISIBLE);
            }
            // Only an account not updated for more than 30 days shows the tip with the day count;
            // at exactly 30 days the tip stays hidden.
            if (data.getUpdateddays() > 30) {
                extendedTip.setVisibility(View.VISIBLE);
                if (balanceStyle == FundMainBalanceFragment.BalanceMode.Default || balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                    extendedTip.setText(inflater.getContext().getString(R.string.gjj_extended_tip, data.getUpdateddays()));
                } else if (balanceStyle == FundMainBalanceFragment.BalanceMode.Wave) {
                    extendedTip.setText(inflater.getContext().getString(R.string.gjj_extended_tip_2, data.getUpdateddays()));
                }
            } else {
                extendedTip.setVisibility(View.GONE);
            }

            // A missing flag reads as "true", so a balance is shown until the user first hides it.
            String key = "LOCAL_USER_DEFAULT_EYE_CONTROL_KEY_" + data.getCaccount() + "_" + data.getBusinessType() + "_" + data.getType();
            String value = AppUtils.getLocalValueOrDefault(key, "true");
            String money = "";
            double balanceValue;
            boolean balanceParsed;
            if (!TextUtils.isEmpty(data.getCbalance()))
                money = data.getCbalance().replaceAll("[^-+.\\d]", "");
            // One-element output slot for parseDoubleSafely; the slot is read only when that
            // call's boolean result is true.
            double[] parsedBalance = new double[1];
            // balanceParsed records whether parsing succeeded. When it fails, the card shows "--"
            // and nothing animates.
            if (AppUtils.parseDoubleSafely(money, parsedBalance)) {
                balanceValue = parsedBalance[0];
                balanceParsed = true;
            } else {
                balanceValue = 0.00;
                balanceParsed = false;
            }
            // During the count-up the text grows from "0.00" to the full amount. Setting the
            // minimum width up front to the final text, measured with the view's paint plus the
            // left padding, keeps the view from resizing frame by frame. Every other case resets
            // the minimum width to 0, because the same view may be rebound after a toggle.
            if (!value.equals("false") && balanceParsed && highlight) {
                String str;
                if (balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                    str = formatPlainAmount(AppUtils.formatMoney(String.valueOf(balanceValue), 0)).toString();
                } else {
                    str = formatAmount(AppUtils.formatMoney(String.valueOf(balanceValue), 0)).toString();
                }
                if (!TextUtils.isEmpty(str)) {
                    int minWidth = (int) balance.getPaint().measureText(str, 0, str.length());
                    minWidth += balance.getPaddingLeft();
                    balance.setMinWidth(minWidth);
                }
            } else {
                balance.setMinWidth(0);
            }
            // When masked, the amount becomes six asterisks separated by spaces, and
            // applyTextSizes draws the spaces smaller. The top padding differs from the visible
            // state: 10dp against 7dp in Default and Gray, and 8dp against 3dp in Wave.
            if (value.equals("false")) {
                if (balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                    eyeBtn.setImageResource(R.drawable.gjj_eye_close_2);
                } else {
                    eyeBtn.setImageResource(R.drawable.gjj_eye_close);
                }
                if (balanceStyle == FundMainBalanceFragment.BalanceMode.Default || balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                    balance.setPadding(AppUtils.dpToPx(inflater.getContext(), 29), AppUtils.dpToPx(inflater.getContext(), 10), 0, 0);
                    SpannableString spannableString = new SpannableString("* * * * * *");
                    applyTextSizes(spannableString, 37, 18);
                    balance.setText(spannableString);
                } else if (balanceStyle == FundMainBalanceFragment.BalanceMode.Wave) {
                    balance.setPadding(0, AppUtils.dpToPx(inflater.getContext(), 8), 0, 0);
                    SpannableString spannableString = new SpannableString("* * * * * *");
                    applyTextSizes(spannableString, 39, 18);
                    balance.setText(spannableString);
                }
            } else {
                if (balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                    eyeBtn.setImageResource(R.drawable.gjj_eye_2);
                } else {
                    eyeBtn.setImageResource(R.drawable.gjj_eye);
                }
                if (balanceStyle == FundMainBalanceFragment.BalanceMode.Default || balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                    balance.setPadding(AppUtils.dpToPx(inflater.getContext(), 29), AppUtils.dpToPx(inflater.getContext(), 7), 0, 0);
                } else if (balanceStyle == FundMainBalanceFragment.BalanceMode.Wave) {
                    balance.setPadding(0, AppUtils.dpToPx(inflater.getContext(), 3), 0, 0);
                }
                // An unparsable balance shows "--" without animation, even on the highlighted
                // page.
                if (!balanceParsed) {
                    setPlainAmount("--",balance);
                } else {
                    // The start text is set first, so the page reads 0.00 until the posted
                    // animation begins.
                    if (highlight) {
                        if (balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                            setPlainAmount("0.00",balance);
                        } else {
                            setFormattedAmount("0.00", balance);
                        }
                        animateAmount(0.00, balanceValue, balance, eyeBtn);
                    } else {
                        // Without highlight, the final formatted amount is set at once.
                        if (balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                            setPlainAmount(AppUtils.formatMoney(String.valueOf(balanceValue), 0),balance);
                        } else {
                            setFormattedAmount(AppUtils.formatMoney(String.valueOf(balanceValue), 0), balance);
                        }
                    }
                }

            }

            // Types 0 to 5 each get their own caption; any other type keeps the caption from the
            // inflated layout.
            if (data.getType() == 0) {
                balanceTip.setText("公积金余额/元");
            } else if (data.getType() == 1) {
                balanceTip.setText("养老保险余额/元");
            } else if (data.getType() == 2) {
                balanceTip.setText("医疗保险余额/元");
            } else if (data.getType() == 3) {
                balanceTip.setText("失业保险余额/元");
            } else if (data.getType() == 4) {
                balanceTip.setText("生育保险余额/元");
            } else if (data.getType() == 5) {
                balanceTip.setText("工伤保险余额/元");
            }
        }
    }

    /**
     * Gives every character its own size span in dp, which is what the true flag of
     * AbsoluteSizeSpan means. For "* * * * * *" that is six asterisks at charSize and five spaces
     * at spaceSize.
     */
    private void applyTextSizes(SpannableString spannableString, int charSize, int spaceSize) {
        for (int i = 0; i < spannableString.length(); i++) {
            char[] chars = new char[1];
            spannableString.getChars(i, i + 1, chars, 0);
            if (' ' == chars[0]) {
                spannableString.setSpan(new AbsoluteSizeSpan(spaceSize, true), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new AbsoluteSizeSpan(charSize, true), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void setFormattedAmount(String amount, TextView balance) {
        balance.setText(formatAmount(amount));
    }

    /**
     * Prefixes "¥" and sizes the symbol at index 0 apart from the digits: 16dp and 29dp in
     * Default, 22dp and 35dp in Wave. Gray gets no spans here, and the Gray paths in this class
     * call formatPlainAmount instead.
     */
    private SpannableString formatAmount(String amount) {
        SpannableString spannableString = new SpannableString("¥" + amount);
        if (balanceStyle == FundMainBalanceFragment.BalanceMode.Default) {
            spannableString.setSpan(new AbsoluteSizeSpan(16, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(29, true), 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (balanceStyle == FundMainBalanceFragment.BalanceMode.Wave) {
            spannableString.setSpan(new AbsoluteSizeSpan(22, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(35, true), 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private void setPlainAmount(String amount, TextView balance) {
        balance.setText(formatPlainAmount(amount));
    }

    /**
     * Uses the same digit sizes as formatAmount but adds no currency symbol: 29dp for Default and
     * Gray, 35dp for Wave.
     */
    private SpannableString formatPlainAmount(String amount) {
        SpannableString spannableString = new SpannableString(amount);
        if (balanceStyle == FundMainBalanceFragment.BalanceMode.Default || balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
            spannableString.setSpan(new AbsoluteSizeSpan(29, true), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (balanceStyle == FundMainBalanceFragment.BalanceMode.Wave) {
            spannableString.setSpan(new AbsoluteSizeSpan(35, true), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * NumberAnimation reports each intermediate value. The value is reformatted with formatMoney
     * and written through the same plain or symbol path that a static amount uses.
     */
    private void animateAmount(double from, double to, final TextView balance, final ImageView eyeBtn) {
        final NumberAnimation animation = new NumberAnimation(from, to, new NumberAnimation.NumberAnimationListener() {
            @Override
            public void onValueChanged(double value) {
                if (balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
                    setPlainAmount(AppUtils.formatMoney(String.valueOf(value), 0), balance);
                } else {
                    setFormattedAmount(AppUtils.formatMoney(String.valueOf(value), 0), balance);
                }
            }
        });
        animation.setDuration(animationDuration);
        // Fill-after keeps the end state applied once the run finishes, and onAnimationEnd then
        // clears the animation from the view.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The eye button is disabled while the count-up runs, so a toggle cannot rebind
                // the view mid-animation. It is enabled again when the run ends.
                if (eyeBtn != null) {
                    eyeBtn.setClickable(false);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                balance.clearAnimation();
                if (eyeBtn != null) {
                    eyeBtn.setClickable(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The animation is started through post, so it runs from the view's message queue after
        // instantiateItem has finished binding and has added the page.
        balance.post(new Runnable() {
            @Override
            public void run() {
                balance.startAnimation(animation);
            }
        });
    }

    /**
     * Inflates the layout for the mode (Default, Wave, or else the third layout), wires the click
     * handlers, binds the account and adds the page. The returned view is also the page key that
     * isViewFromObject checks.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        if (this.balanceStyle == FundMainBalanceFragment.BalanceMode.Default) {
            view = this.inflater.inflate(R.layout.list_fund_main_balance_fragment_item, container, false);
        } else if (this.balanceStyle == FundMainBalanceFragment.BalanceMode.Wave) {
            view = this.inflater.inflate(R.layout.list_fund_main_balance_fragment_item_2, container, false);
        } else {
            view = this.inflater.inflate(R.layout.list_fund_main_balance_fragment_item_3, container, false);
        }
        final LinearLayout balanceLayout = (LinearLayout) view.findViewById(R.id.gjj_home_balance_layout);
        final TextView balanceTip = (TextView) view.findViewById(R.id.gjj_home_balance_tip);
        final TextView balance = (TextView) view.findViewById(R.id.gjj_home_balance);
        final TextView extendedTip = (TextView) view.findViewById(R.id.gjj_extended_tip);
        final ImageView eyeBtn = (ImageView) view.findViewById(R.id.gjj_eye);
        final TextView detailLink = (TextView) view.findViewById(R.id.gjj_detail_link);
        // Only Gray recolors the detail link.
        if (this.balanceStyle == FundMainBalanceFragment.BalanceMode.Gray) {
            detailLink.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.gjj_text_desc_2));
        }
        final View queryGjjLayout = view.findViewById(R.id.gjj_home_querygjj_layout);
        // The ViewPager asks only for positions from 0 to getCount() - 1, so this lookup stays in
        // range.
        final GjjDefaultUserData.AccountInfoEntity data = this.accounts.get(position);

        // The handler captures this page's own views, so a toggle rebinds exactly this page.
        eyeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBalanceVisibility(data, queryGjjLayout, balanceLayout, detailLink, extendedTip, balance, balanceTip, eyeBtn);
            }
        });
        // One listener is shared by the detail link, the query layout and the whole page. Taps do
        // nothing until setListener has been given a non-null listener.
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onAccountClick(data);
                }
            }
        };
        detailLink.setOnClickListener(itemClickListener);
        queryGjjLayout.setOnClickListener(itemClickListener);
        view.setOnClickListener(itemClickListener);


        // At most one position is highlighted; with highlightEnabled false, every page binds
        // without animation.
        if (highlightEnabled && highlightPosition == position) {
            bindAccountView(true, data, queryGjjLayout, balanceLayout, detailLink, extendedTip, balance, balanceTip, eyeBtn);
        } else {
            bindAccountView(false, data, queryGjjLayout, balanceLayout, detailLink, extendedTip, balance, balanceTip, eyeBtn);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned as the key.
        container.removeView((View) object);
    }
}
