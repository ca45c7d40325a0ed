/*
 * Wires LoanGuideActivity's annotated fields to views found in the source view, and sends
 * debounced clicks on the resubmit view to onCalcClick. unbind clears every field, detaches the
 * click listener and drops the target, so a second call throws IllegalStateException.
 */
package com.lormevio.funds;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lormevio.common.webview.SimpleWebView;
import com.lormevio.fundnj.R;
import com.lormevio.ui.LormevioSwitchTitle;

public class LoanGuideActivity_ViewBinding<T extends LoanGuideActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can remove the click listener it set in the constructor.
   */
  private View submitClickView;

  public LoanGuideActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mGuideDesc = Utils.findRequiredViewAsType(source, R.id.loan_guide_desc, "field 'mGuideDesc'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.loan_guide_resubmit, "field 'mSubmitTv' and method 'onCalcClick'");
    target.mSubmitTv = Utils.castView(view, R.id.loan_guide_resubmit, "field 'mSubmitTv'", TextView.class);
    submitClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCalcClick();
      }
    });
    target.mEmptyDataIv = Utils.findRequiredViewAsType(source, R.id.iv_empty_data, "field 'mEmptyDataIv'", ImageView.class);
    target.mLoanMoneyTv = Utils.findRequiredViewAsType(source, R.id.iv_loan_money, "field 'mLoanMoneyTv'", TextView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.loan_web_view, "field 'mWebView'", SimpleWebView.class);
    target.mSwitchTitle = Utils.findRequiredViewAsType(source, R.id.title_loan_state, "field 'mSwitchTitle'", LormevioSwitchTitle.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mGuideDesc = null;
    target.mSubmitTv = null;
    target.mEmptyDataIv = null;
    target.mLoanMoneyTv = null;
    target.mWebView = null;
    target.mSwitchTitle = null;

    submitClickView.setOnClickListener(null);
    submitClickView = null;

    this.target = null;
  }
}
