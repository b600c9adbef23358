/*
 * Turns a product-detail reply into a map from product id to a JSON object with price, currency,
 * title and description, and delivers it through notifyProductsCallback. The pending operation is
 * ended first on every path, so the callback may start another one. Errors before parsing deliver
 * a null map; an error while building delivers the entries built so far together with an error
 * result.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talveren.gamelib.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsListener implements SkuDetailsResponseListener {

    public final BillingHelper billingHelper;
    public final BillingHelper.ProductsCallback callback;

    public ProductDetailsListener(BillingHelper helper, BillingHelper.ProductsCallback callback) {
        this.billingHelper = helper;
        this.callback = callback;
    }
    
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        billingHelper.endAsync();

        if (billingResult == null) {
            GLog.i(BillingHelper.TAG, "querySkuDetailsAsync result is null.");
            billingHelper.notifyProductsCallback(callback,
                    new PaymentResult(BillingClient.BillingResponseCode.ERROR, "querySkuDetailsAsync result is null."),
                    null);
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            GLog.i(BillingHelper.TAG, "querySkuDetailsAsync result error.");
            billingHelper.notifyProductsCallback(callback,
                    new PaymentResult(billingResult.getResponseCode(), billingResult.getDebugMessage()),
                    null);
            return;
        }

        List<SkuDetails> detailList = skuDetails;
        // A null list is treated as empty, giving an OK result with an empty map.
        if (detailList == null) {
            detailList = new ArrayList<SkuDetails>();
        }

        PaymentResult result = new PaymentResult(BillingClient.BillingResponseCode.OK, "Get products successful.");
        HashMap<String, JSONObject> ret = new HashMap<String, JSONObject>();
        try {
            for (SkuDetails info : detailList) {
                JSONObject productData = new JSONObject();
                productData.put("product_id", info.getSku());
                productData.put("formatted_price", info.getPrice());
                productData.put("currency_code", info.getPriceCurrencyCode());
                productData.put("name", info.getTitle());
                productData.put("description", info.getDescription());
                // price is the plain decimal from microsToPrice, e.g. 1990000 micros becomes
                // "1.99", alongside the store's formatted price string.
                productData.put("price", billingHelper.microsToPrice(info.getPriceAmountMicros()));

                // Subscription periods are added only to subscription products and only when the
                // client supports subscriptions; supportsSubscriptions is asked once per product.
                if (BillingHelper.supportsSubscriptions(billingHelper) &&
                    BillingClient.SkuType.SUBS.equals(info.getType())) {
                    productData.put("subscriptionPeriod", info.getSubscriptionPeriod());
                    productData.put("freeTrialPeriod", info.getFreeTrialPeriod());
                }
                // Runs after name is set and strips a trailing parenthesised part from the title.
                billingHelper.formatProductData(productData);
                // Keyed by product id, so a repeated id keeps the later entry.
                ret.put(info.getSku(), productData);
            }
        } catch (JSONException e) {
            GLog.e(BillingHelper.TAG, "Error parsing JSON in onSkuDetailsResponse." + e.getMessage());
            result = new PaymentResult(BillingClient.BillingResponseCode.ERROR, "Error parsing JSON in onSkuDetailsResponse.");
        } catch (Exception e) {
            GLog.e(BillingHelper.TAG, "Error in onSkuDetailsResponse."+ e.getMessage());
            result = new PaymentResult(BillingClient.BillingResponseCode.ERROR, "Error in onSkuDetailsResponse.");
        }

        billingHelper.notifyProductsCallback(callback, result, ret);
    }

}
