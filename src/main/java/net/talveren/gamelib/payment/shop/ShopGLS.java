/*
 * Extends each purchase request so it also carries the user's age group, loaded from the payment's
 * age info storage every time parameters are built.
 */
package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.PaymentGLS;
import net.talveren.gamelib.payment.internal.AgeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopGLS extends Shop {
    private PaymentGLS mPayment;

    protected ShopGLS(PaymentGLS payment) {
        super(payment);
        mPayment = payment;
    }

    @Override
    void putPurchaseParameter(JSONObject parameter, Product product) throws JSONException {
        super.putPurchaseParameter(parameter, product);
        putAgeGroup(parameter);
    }

    private void putAgeGroup(JSONObject parameter) throws JSONException {
        AgeInfo age = mPayment.getAgeInfoStorage().load();
        // When no age info has been saved, 0 is sent as the age group.
        int ageGroup = ((age != null) ? age.getAgeGroup() : 0);
        parameter.put("age_group", ageGroup);
    }
}
