/*
 * Binds the four toolbar views of FundMainToolbarFragment by id and clears them again. Each lookup
 * is required, so a layout that lacks one of the ids fails at bind time instead of leaving a null
 * field.
 */
package com.lormevio.funds;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lormevio.fundnj.R;

public class FundMainToolbarFragment_ViewBinding<T extends FundMainToolbarFragment> implements Unbinder {
	protected T target;

	public FundMainToolbarFragment_ViewBinding (T target, View source) {
		this.target = target;

		target.mLocationTxt = Utils.findRequiredViewAsType (source, R.id.home_title, "field 'mLocationTxt'", TextView.class);
		target.mAdvertisingBtn = Utils.findRequiredViewAsType (source, R.id.home_advertising_btn, "field 'mAdvertisingBtn'", FrameLayout.class);
		target.mMessageHintView = Utils.findRequiredView (source, R.id.message_hint_view, "field 'mMessageHintView'");
		target.mMsgLogo = Utils.findRequiredViewAsType (source, R.id.home_message_img, "field 'mMsgLogo'", ImageView.class);
	}

	@Override
	public void unbind () {
		T target = this.target;
		// Clearing target at the end of the first unbind makes any second call throw here.
		if (target == null) throw new IllegalStateException ("Bindings already cleared.");

		target.mLocationTxt = null;
		target.mAdvertisingBtn = null;
		target.mMessageHintView = null;
		target.mMsgLogo = null;

		this.target = null;
	}
}
