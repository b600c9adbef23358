/*
 * Holds one purchase as flat fields read from the JSON that toPurchaseRecord builds. Each field
 * uses an opt getter, so a missing key gives an empty string or zero instead of an exception;
 * toPurchaseRecord never writes userId or receipt, so they stay empty for its records.
 */
package net.talveren.gamelib.payment.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecord {

    public String orderId;
    public String productId;
    public long purchaseTime;
    /**
     * Compared with Purchase.PurchaseState.PENDING in onPurchasesUpdated to choose which event to
     * raise.
     */
    public int purchaseState;
    public String developerPayload;
    public String signature;

    public String obfuscatedAccountId;

    public String purchaseToken;
    public String userId;
    public String receipt;

    public String originalJson;

    public PurchaseRecord(JSONObject purchaseJson) throws JSONException {
        orderId = purchaseJson.optString("orderId");
        String packageName = purchaseJson.optString("packageName");
        productId = purchaseJson.optString("productId");
        purchaseTime = purchaseJson.optLong("purchaseTime");
        purchaseState = purchaseJson.optInt("purchaseState");
        developerPayload = purchaseJson.optString("developerPayload");
        signature = purchaseJson.optString("signature");
        obfuscatedAccountId = purchaseJson.optString("obfuscatedAccountId");
        purchaseToken = purchaseJson.optString("purchaseToken");
        userId = purchaseJson.optString("userId");
        receipt = purchaseJson.optString("receipt");

        originalJson = purchaseJson.optString("originalJson");
    }

}
