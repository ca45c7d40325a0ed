/*
 * Fills the rows of a payment record list from the PaymentRecordData held by BaseListAdapter. Each
 * row shows what was paid, the date, the amount and a status, and tapping the row opens
 * PaymentDetailActivity for that record's id. A recycled row view is reused when one is offered,
 * and its fields are rewritten for each non-null record.
 */
package com.lormevio.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.data.PaymentRecordData;
import com.lormevio.fundnj.R;
import com.lormevio.funds.PaymentDetailActivity;
import com.lormevio.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PaymentRecordAdapter extends BaseListAdapter<PaymentRecordData> {


    public PaymentRecordAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_payment_records_item, viewGroup, false);
        }

        FrameLayout paymentRecordContent = ViewHolderUtils.get(view, R.id.payment_record_content);
        TextView desc = ViewHolderUtils.get(view, R.id.gjj_payment_record_desc);
        TextView date = ViewHolderUtils.get(view, R.id.gjj_payment_record_date);
        TextView money = ViewHolderUtils.get(view, R.id.gjj_payment_record_amount);
        TextView state = ViewHolderUtils.get(view, R.id.gjj_payment_record_status);

        final PaymentRecordData record = getItems().get(i);

        if (record != null) {

            // When neither flag is 1, no branch matches and the description is cleared.
            if (record.getISPAYAF() == 1 && record.getISPAYSI() == 1) {
                desc.setText("公积金社保缴存");
            } else if (record.getISPAYAF() == 1 && record.getISPAYSI() != 1) {
                desc.setText("公积金缴存");
            } else if (record.getISPAYAF() != 1 && record.getISPAYSI() == 1) {
                desc.setText("社保缴存");
            } else {
                desc.setText("");
            }
            // A new formatter is made on each call and renders dates as yyyy-MM-dd.
            SimpleDateFormat dateFormat = null;
            try {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date addDate = new Date();
                // ADDDATE holds epoch milliseconds as a string. A null or non-numeric value throws
                // NumberFormatException, which clears the date text.
                addDate.setTime(Long.parseLong(record.getADDDATE()));

                date.setText(dateFormat.format(addDate));
            } catch (NumberFormatException e) {
                date.setText("");
            }

            money.setText(record.getAMOUNT());
            // A record whose status is still "待支付" is relabeled when a local value exists under
            // "LOCAL_SUCCESS_RECORD_ID_" plus its record id. The record object itself is changed,
            // so the new status stays on it for later binds.
            if ("待支付".equals(record.getCURRENTSTATUSNAME()) && !TextUtils.isEmpty(AppUtils.getLocalValue("LOCAL_SUCCESS_RECORD_ID_" + record.getRECORDID()))) {
                record.setCURRENTSTATUSNAME("支付完成待处理");
            }
            state.setText(record.getCURRENTSTATUSNAME());

            paymentRecordContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The intent carries only the record id, and it is started through the
                    // inflater's context.
                    Intent intent = PaymentDetailActivity.newIntent(getContext(), record.getRECORDID());
                    getInflater().getContext().startActivity(intent);

                }
            });
        }
        return view;
    }
}
