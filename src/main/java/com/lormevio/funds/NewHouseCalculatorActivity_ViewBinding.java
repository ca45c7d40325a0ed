/*
 * Connects NewHouseCalculatorActivity's fields and click handlers to views under a given root, and
 * undoes this in unbind. The constructor assigns the three input views and routes clicks on the
 * house-type panel and the calculate button to houseTypeClick and calcClick. unbind clears the
 * fields and listeners and drops the target.
 */
package com.lormevio.funds;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lormevio.fundnj.R;

public class NewHouseCalculatorActivity_ViewBinding<T extends NewHouseCalculatorActivity> implements Unbinder {
  protected T target;

  private View houseTypePanel;

  private View calcView;

  public NewHouseCalculatorActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if source lacks the id or the view has another type, so the
    // layout must contain all three views.
    target.mHouseAreaEt = Utils.findRequiredViewAsType(source, R.id.et_house_area, "field 'mHouseAreaEt'", EditText.class);
    target.mHousePriceEt = Utils.findRequiredViewAsType(source, R.id.et_house_price, "field 'mHousePriceEt'", EditText.class);
    target.mHouseTypeTv = Utils.findRequiredViewAsType(source, R.id.tv_house_type, "field 'mHouseTypeTv'", TextView.class);
    houseTypePanel = Utils.findRequiredView(source, R.id.panel_buyer_house_type, "method 'houseTypeClick'");
    // DebouncingOnClickListener ignores clicks that come too close together, so a double tap does
    // not open two pickers or start two result screens.
    houseTypePanel.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.houseTypeClick();
      }
    });
    calcView = Utils.findRequiredView(source, R.id.tv_calc, "method 'calcClick'");
    calcView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.calcClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call to unbind fails here instead of running on views that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mHouseAreaEt = null;
    target.mHousePriceEt = null;
    target.mHouseTypeTv = null;

    // Listeners are removed so the views no longer reference target after unbinding.
    houseTypePanel.setOnClickListener(null);
    houseTypePanel = null;
    calcView.setOnClickListener(null);
    calcView = null;

    this.target = null;
  }
}
