/*
 * Wraps the Play Billing client for setup, product lookup, purchase flows and purchase queries,
 * and turns each outcome into a PaymentResult delivered on the main thread. Each client call that
 * expects a reply goes through startSetup or requireClient, which mark one named operation as
 * pending with beginAsync; the listener that gets the reply calls endAsync. A second operation
 * started within 30 seconds of the first throws. A launched purchase flow keeps its callback in
 * pendingFlowCallback, and onPurchasesUpdated hands the first returned purchase to it as a
 * PurchaseRecord before clearing it.
 */
package net.talveren.gamelib.payment.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.payment.PaymentEvent;
import net.talveren.gamelib.payment.PaymentEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper implements PurchasesUpdatedListener {

    // Callbacks
    public interface ResultCallback {
        /**
         * Receives setup results, which postResult delivers on the main thread.
         */
        void onResult(PaymentResult result);
    }

    /**
     * Empty marker type: every value passed where this is expected is cast to PurchaseFlowHandler
     * before use, so it must be one or a ClassCastException follows.
     */
    public interface PurchaseFlowCallback {
    }

    /**
     * Empty marker type, cast to PurchasesQueryHandler at every use.
     */
    public interface PurchasesQueryCallback {
    }

    /**
     * Empty marker type, cast to ProductsListener when results are delivered.
     */
    public interface ProductsCallback {
    }

    /**
     * Empty marker type, cast to PurchaseListener when results are delivered.
     */
    public interface PurchaseCallback {
    }

    public static final String TAG = BillingHelper.class.getSimpleName();

    /**
     * Null until the first startSetup, which replaces it each time it builds a client;
     * supportsSubscriptions uses it without a null check, so setup must come first.
     */
    public BillingClient billingClient;
    /**
     * Application context, so the helper holds no Activity.
     */
    public Context context;

    /**
     * Pending-operation state, set by beginAsync and reset by endAsync; asyncStartTime is in epoch
     * milliseconds and drives the 30 second expiry.
     */
    public boolean asyncPending = false;
    public long asyncStartTime = 0;
    public String asyncOperationName = "";

    /**
     * Sent by LaunchBillingFlowTask with every purchase flow; empty unless set.
     */
    public String obfuscatedAccountId = "";
    /**
     * Set by LaunchBillingFlowTask once launchBillingFlow succeeds and cleared at the end of every
     * onPurchasesUpdated; ForceCancelTask also reports to it.
     */
    public PurchaseFlowCallback pendingFlowCallback;
    /**
     * Receives pending and purchased events from onPurchasesUpdated; PaymentEventTask reads it
     * again when it runs.
     */
    public PaymentEventListener eventListener = null;

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
        GLog.i(TAG, "IAB helper created.");
    }

    public final boolean isReady() {
        // CONNECTING counts as ready, so startSetup does not replace a client that is still
        // connecting, and requireClient lets operations start on it.
        return billingClient != null && (
                billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED
                        || billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING
        );
    }

    public String microsToPrice(long priceAmountMicros) {
        String ret = "0";
        try {
            // Example: 1990000 micros gives "1.99" and 1000000 gives "1"; dividing by a power of
            // ten always terminates, and "0" is returned if anything throws.
            ret = (new BigDecimal(priceAmountMicros)).divide(new BigDecimal(1000000)).toPlainString();
        } catch (Exception ex) {
            GLog.e(TAG, "Unexpected exception to convert price_amount_micros." + ex.getMessage());
        }
        return ret;
    }

    // フォーマット後のデータをセットする
    public void formatProductData(JSONObject productData) {
        try {
            // getString throws when the key is missing, which lands in the catch and leaves the
            // object unchanged.
            String name = productData.getString("name");
            if (name != null) {
                // Removes a trailing parenthesised part and the whitespace before it, e.g. "Gem
                // Pack (My Game)" becomes "Gem Pack"; the match starts at the first "(" that leads
                // to a ")" ending the string, so "A (b) C (d)" becomes "A".
                productData.put("name", name.replaceAll("\\s*\\(.*\\)$", ""));
            }
        } catch (JSONException e) {
            GLog.e(TAG, "Error JSON in formatProductData." + e.getMessage());
        }
    }

    // コールバック呼び出しをメインスレッドで非同期実行する
    public void postResult(final ResultCallback callback, final PaymentResult result) {
        MainThreadInvoker.runAsync(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed; the result is then dropped.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Builds and connects a new client unless one is already connected or connecting; either way
     * the result is posted through postResult. While the connection is still being made there is
     * no success to report yet, so an error says setup is in progress.
     */
    public void startSetup(final ResultCallback callback) {
        if(isReady()) {
            // While connecting, only the call that started the connection gets its outcome, so
            // this caller gets an error and must retry; a connected client reports success without
            // reconnecting.
            if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
                postResult(callback, new PaymentResult(BillingClient.BillingResponseCode.ERROR, "Setup is still in progress."));
                return;
            }
            postResult(callback, new PaymentResult(BillingClient.BillingResponseCode.OK, "Setup successful."));
            return;
        }

        GLog.i(TAG, "Starting in-app billing setup.");
        // A client that lost or never made its connection is ended before it is replaced, so its
        // service binding and listener do not stay alive.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // The helper itself is the purchase listener, so every purchase update from this client
        // arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this)
                .enablePendingPurchases().build();

        // If another operation began under 30 seconds ago, beginAsync throws here, after the new
        // client is built but before it connects.
        beginAsync("startSetup");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // When setup is no longer the pending operation, because endAsync ran elsewhere or
                // a later operation took over after the 30 second expiry, the result is only
                // logged and no callback runs.
                if (!BillingHelper.isAsyncPending(BillingHelper.this, "startSetup")) {
                    if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        GLog.i(TAG,"Billing service startConnection: OK");
                    } else {
                        GLog.i(TAG,"Billing service startConnection: NG");
                    }
                    return;
                }

                // Ended before the result is posted, so the callback can start another operation
                // without beginAsync throwing.
                endAsync();

                if (billingResult == null) {
                    GLog.i(TAG, "startConnection result is null in startSetup.");
                    if (callback != null) {
                        postResult(callback, new PaymentResult(BillingClient.BillingResponseCode.ERROR, "BillingResult is null in startSetup."));
                    }
                    return;
                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    GLog.i(TAG, "Billing service setup error.");
                    if (callback != null) {
                        postResult(callback, new PaymentResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    }
                    return;
                }

                GLog.i(TAG, "Billing client setup finished.");
                if (callback != null) {
                    postResult(callback, new PaymentResult(BillingClient.BillingResponseCode.OK, "Setup successful."));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                GLog.i(TAG, "Billing service disconnected.");
                // A disconnect after setup has finished finds nothing pending and is only logged;
                // no reconnect is attempted here.
                if (!BillingHelper.isAsyncPending(BillingHelper.this, "startSetup")) {
                    return;
                }
                endAsync();
                if (callback != null) {
                    postResult(callback, new PaymentResult(BillingClient.BillingResponseCode.ERROR, "Billing service disconnected."));
                }
            }
        });
    }

    public static boolean supportsSubscriptions(BillingHelper self) {
        // Called once per product by ProductDetailsListener and once per purchase query by
        // PurchasesQueryListener.
        BillingResult response =
                self.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return response.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    // Returns true when the query succeeded; otherwise reports the error to the callback
    public static boolean handleQueryResult(BillingHelper self, BillingResult result,
                                                  PurchasesQueryCallback callback) {
        boolean success = false;

        // A null result and a non-OK code both reach the callback with a null purchase list and
        // make this return false; both callers then end the pending operation.
        if (result == null) {
            GLog.i(TAG, "BillingResult is null in queryPurchasesAsync.");
            if (callback != null) {
                ((PurchasesQueryHandler) callback).handle(new PaymentResult(BillingClient.BillingResponseCode.ERROR,
                        "BillingResult is null in queryPurchasesAsync."), null);
            }
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            GLog.i(TAG, "queryPurchasesAsync result error.");
            if (callback != null) {
                ((PurchasesQueryHandler) callback).handle(new PaymentResult(result.getResponseCode(),
                        result.getDebugMessage()), null);
            }
        } else {
            success = true;
        }

        return success;
    }

    public static void addPurchases(BillingHelper self, List<PurchaseRecord> records, List<Purchase> purchaseList) {
        // A null list adds nothing. A JSONException stops the loop, keeping the records added
        // before it and skipping the rest.
        if (purchaseList != null) {
            try {
                for (Purchase purchase : purchaseList) {
                    records.add(self.toPurchaseRecord(purchase));
                }
            } catch (JSONException e) {
                GLog.e(TAG, "Error in addPurchases." + e.getMessage());
            }
        }
    }

    public final BillingClient requireClient(String operation) {
        // Throws when no client is connected or connecting, and beginAsync may throw when another
        // operation is pending; on return the named operation is pending and the listener of the
        // client call must end it.
        if(!isReady()) {
            throw new RuntimeException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        beginAsync(operation);
        return billingClient;
    }

    public void launchPurchaseFlow(final Activity activity, String type,
                                   String productId, final PurchaseFlowCallback callback) {
        // A null activity is reported straight to the callback on the calling thread, before any
        // operation is marked pending.
        if (activity == null) {
            ((PurchaseFlowHandler) callback).handle(new PaymentResult(BillingClient.BillingResponseCode.ERROR,
                    "activity is null in launchPurchaseFlow."), null);
            return;
        }

        List<String> skuList = new ArrayList<String> ();
        skuList.add(productId);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(type).build();

        // The operation stays pending through the detail query and the purchase screen until
        // onPurchasesUpdated, an error branch of LaunchPurchaseFlowListener or
        // LaunchBillingFlowTask, or ForceCancelTask ends it.
        BillingClient client = requireClient("launchPurchaseFlow");
        client.querySkuDetailsAsync(params, new LaunchPurchaseFlowListener(this, callback, activity));
    }

    public void notifyPurchaseResult (PaymentResult result, PurchaseRecord record) {
        // With no waiting flow callback the result is not delivered.
        if (pendingFlowCallback == null) {
            return;
        }
        // Copied before scheduling because onPurchasesUpdated clears the field right after this
        // call, long before the 100 ms delayed task runs.
        PurchaseFlowCallback callback = pendingFlowCallback;

        MainThreadInvoker.runDelayedAsync(new Runnable() {
            public void run() {
                if (callback != null) {
                    ((PurchaseFlowHandler) callback).handle(result, record);
                }
            }
        }, 100);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        GLog.i(TAG, "onPurchasesUpdated()");
        // Ends whatever operation is pending, since a purchase update closes the
        // launchPurchaseFlow operation.
        endAsync();

        if (billingResult == null) {
            GLog.i(TAG, "BillingResult is null in onPurchasesUpdated.");
            notifyPurchaseResult(new PaymentResult(BillingClient.BillingResponseCode.ERROR,
                    "BillingResult is null in onPurchasesUpdated."), null);
            this.pendingFlowCallback = null;
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            GLog.i(TAG, "onPurchasesUpdated result error.");
            notifyPurchaseResult(new PaymentResult(billingResult.getResponseCode(),
                    billingResult.getDebugMessage()), null);
            this.pendingFlowCallback = null;
            return;
        }

        GLog.i(TAG, "Purchase success.");
        PurchaseRecord record = null;
        PaymentResult result = new PaymentResult(BillingClient.BillingResponseCode.OK, "Success");

        if (purchases == null || purchases.size() == 0) {
            GLog.i(TAG, "Purchase success but return empty purchase list.");
            result = new PaymentResult(BillingClient.BillingResponseCode.ERROR, "Cannot get purchase in onPurchasesUpdated");
            record = null;
        } else {
            // Only the first purchase of the update becomes the record; any others are not
            // reported here.
            Purchase purchase = purchases.get(0);
            try {
                record = toPurchaseRecord(purchase);
            } catch (JSONException e) {
                result = new PaymentResult(BillingClient.BillingResponseCode.ERROR, "Error parsing JSON response in onPurchasesUpdated.");
                record = null;
            }
        }
        notifyPurchaseResult(result, record);

        // Post purchase event to the event listener
        boolean purchaseSuccess = result.code == BillingClient.BillingResponseCode.OK;
        if (purchaseSuccess && record != null && eventListener != null) {
            PaymentEvent event = null;
            // A pending purchase always raises the pending event; a completed one raises the
            // purchased event only when no flow callback was waiting, since a waiting callback has
            // already been handed the record.
            if (record.purchaseState == Purchase.PurchaseState.PENDING) {
                event = new PaymentEvent(110001, "Gem purchase is pending");
            } else if (pendingFlowCallback == null) {
                event = new PaymentEvent(110002, "Gem is purchased");
            }

            if (event != null) {
                // Delayed by the same 100 ms as the flow callback.
                MainThreadInvoker.runDelayedAsync(new PaymentEventTask(this, event), 100);
            }
        }

        // Cleared on every path, so a later update is never sent to this flow's callback.
        this.pendingFlowCallback = null;
    }

    public final PurchaseRecord toPurchaseRecord(Purchase purchase) throws JSONException {
        JSONObject purchaseJson = new JSONObject();
        purchaseJson.put("orderId", purchase.getOrderId());
        purchaseJson.put("packageName", purchase.getPackageName());
        ArrayList<String> skus = purchase.getSkus();
        // Only the first SKU is kept as productId; with none the key is left out and
        // PurchaseRecord reads it as an empty string.
        if (skus.size() > 0) {
            purchaseJson.put("productId", skus.get(0));
        }
        purchaseJson.put("purchaseTime", purchase.getPurchaseTime());
        purchaseJson.put("purchaseState", purchase.getPurchaseState());
        purchaseJson.put("purchaseToken", purchase.getPurchaseToken());
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        if (identifiers != null) {
            purchaseJson.put("obfuscatedAccountId", identifiers.getObfuscatedAccountId());
        }
        purchaseJson.put("signature", purchase.getSignature());
        purchaseJson.put("developerPayload", purchase.getDeveloperPayload());
        purchaseJson.put("originalJson", purchase.getOriginalJson());

        // The record reads these keys back with opt getters; no userId or receipt key is written,
        // so those fields come out as empty strings.
        return new PurchaseRecord(purchaseJson);
    }

    // Only one async operation may run at a time; a pending one is ignored after 30 seconds
    public final void beginAsync(String operation) {
        Date now = new Date();
        final long nowMS = now.getTime();

        // Example: an operation started at 10,000 ms blocks others until 40,000 ms; a call at
        // 25,000 ms throws, while one at 40,000 ms proceeds and overwrites the stale operation.
        if(asyncPending && nowMS < asyncStartTime + 30*1000) {
            throw new IllegalStateException("Can't start async operation (" +
                    operation + ") because another async operation(" + asyncOperationName + ") is in progress.");
        }

        asyncOperationName = operation;
        asyncPending = true;
        asyncStartTime = nowMS;
        GLog.i(TAG, "Starting async operation: " + operation);
    }

    public static boolean isAsyncPending(BillingHelper self, String operation) {
        // True only while this exact name is the pending operation; startSetup uses it to ignore
        // replies after its operation was ended or replaced.
        return self.asyncPending && self.asyncOperationName.equals(operation);
    }

    public final void endAsync() {
        GLog.i(TAG, "Ending async operation: " + asyncOperationName);
        // Resets all three fields, so the next beginAsync proceeds at once.
        this.asyncOperationName = "";
        this.asyncPending = false;
        this.asyncStartTime = 0;
    }

    // 完了コールバック呼び出しをメインスレッドで非同期実行する
    public void notifyPurchaseCallback(final PurchaseCallback callback, PaymentResult result,
                                        final PurchaseRecord record) {
        final PaymentResult finalResult = result;
        MainThreadInvoker.runAsync(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    PurchaseListener handler = (PurchaseListener) callback;
                    PurchaseTask task = handler.task;
                    // handleError decides from the result whether an error was reported; only when
                    // it returns false does the listener get onSuccess with null data.
                    if (!task.controller.handleError(finalResult, task.listener)) {
                        CallbackListener listener = handler.task.listener;
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }
                }
            }
        });
    }

    // 商品情報の取得のコールバック呼び出しをメインスレッドで非同期実行する
    public void notifyProductsCallback(ProductsCallback callback, PaymentResult result,
                                        final HashMap<String, JSONObject> productDetails)
    {
        final ProductsCallback finalCallback = callback;
        final PaymentResult finalResult = result;
        MainThreadInvoker.runAsync(new Runnable() {
            @Override
            public void run() {
                if (finalCallback != null) {
                    ProductsListener handler = (ProductsListener) finalCallback;
                    ProductsTask task = handler.task;
                    // Same pattern as notifyPurchaseCallback, but on success the listener gets the
                    // product map keyed by product id.
                    if (!task.controller.handleError(finalResult, task.listener)) {
                        CallbackListener listener = handler.task.listener;
                        if (listener != null) {
                            listener.onSuccess(productDetails);
                        }
                    }
                }
            }
        });
    }

    // Convert a String to SHA1 Hash
    public static String sha1Hash(String toHash) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            // The 20-byte digest is Base64 encoded without line breaks, giving a 28-character
            // string; any exception leaves the result empty.
            bytes = digest.digest();

            hash = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            GLog.e(TAG, "Unexpected exception in sha1Hash." + e.getMessage());
        }
        return hash;
    }

}
