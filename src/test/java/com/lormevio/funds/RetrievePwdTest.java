/*
 * Checks that the retrieve-password screen validates its fields in order, sends an SMS pin, and
 * then submits. Each field row is an included layout whose input is found as et_item_input inside
 * the row's id.
 */
package com.lormevio.funds;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.fundnj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class RetrievePwdTest extends AppTestBase {

    private static EditText input(RetrievePwdActivity a, int row) {
        return (EditText) a.findViewById(row).findViewById(R.id.et_item_input);
    }

    @Test
    public void checksInOrderThenSendsPinAndRetrievesThePassword() throws Exception {
        final RetrievePwdActivity a = launch(RetrievePwdActivity.class, null);
        View confirm = a.findViewById(R.id.tv_confirm);
        // With every field empty, the account is the first check to fail.
        confirm.performClick();
        assertEquals(a.getString(R.string.account_hint), ShadowToast.getTextOfLatestToast());

        input(a, R.id.include_account).setText("100200300400");
        // The birth-date part of this id number, 19901301, has month 13, so the id check fails
        // even though the length is right.
        input(a, R.id.include_certificate).setText("110101199013011234");
        confirm.performClick();
        assertEquals(a.getString(R.string.invalid_id_card_hint), ShadowToast.getTextOfLatestToast());

        input(a, R.id.include_certificate).setText("110101199001011234");
        input(a, R.id.include_phone).setText("13800138000");
        TextView getPin = (TextView) a.findViewById(R.id.include_pin).findViewById(R.id.btn_item_input);
        getPin.performClick();
        // The pin button is disabled as soon as it is clicked, before the answer arrives.
        assertFalse(getPin.isEnabled());
        waitFor(() -> a.getString(R.string.send_mobile_pin_success).equals(ShadowToast.getTextOfLatestToast()));
        // Sending the pin must not submit the retrieval itself.
        assertNull(server.lastRequest("/gjj/retrievepwd.go"));

        input(a, R.id.include_pin).setText(server.smsFor("13800138000"));
        confirm.performClick();
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.get_pwd_success_hint), ShadowToast.getTextOfLatestToast());
    }
}
