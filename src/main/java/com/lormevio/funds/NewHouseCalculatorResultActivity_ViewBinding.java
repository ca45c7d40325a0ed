/*
 * Assigns NewHouseCalculatorResultActivity's four bound views from a root view and clears them
 * again in unbind. No click listeners are attached or removed.
 */
package com.lormevio.funds;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lormevio.fundnj.R;
import com.lormevio.ui.customview.FormView;

public class NewHouseCalculatorResultActivity_ViewBinding<T extends NewHouseCalculatorResultActivity> implements Unbinder {
  protected T target;

  public NewHouseCalculatorResultActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the layout lacks the id or the view has another type.
    target.mTotalTax = Utils.findRequiredViewAsType(source, R.id.tv_total_tax, "field 'mTotalTax'", TextView.class);
    target.mDeedTaxTv = Utils.findRequiredViewAsType(source, R.id.tv_deed_tax, "field 'mDeedTaxTv'", TextView.class);
    target.mStampTaxTv = Utils.findRequiredViewAsType(source, R.id.tv_stamp_tax, "field 'mStampTaxTv'", TextView.class);
    target.mFormView = Utils.findRequiredViewAsType(source, R.id.form_view, "field 'mFormView'", FormView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Calling unbind a second time fails here rather than doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTotalTax = null;
    target.mDeedTaxTv = null;
    target.mStampTaxTv = null;
    target.mFormView = null;

    this.target = null;
  }
}
