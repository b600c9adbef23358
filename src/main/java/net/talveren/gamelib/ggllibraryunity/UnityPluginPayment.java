/*
 * Bridges a Unity game to the payment SDK on Android. Unity calls the public methods of the shared
 * instance, and each one forwards the request to Payment, Shop or DepositBook and returns at once.
 * Results arrive later in SDK listeners, which turn the SDK objects into JSONObject payloads and
 * pass them to UnityMessageSender under a fixed callback name, either as a success or as a failure
 * with a code and message. initializePayment must run first: methods that use mPayment only log
 * and return a default until it has. A few methods answer synchronously instead, returning strings
 * or booleans straight from Payment or Shop.
 */
package net.talveren.gamelib.ggllibraryunity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.Map;

import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.migration.ThirdPartyAccountList;
import net.talveren.gamelib.payment.AgeVerification;
import net.talveren.gamelib.payment.LinkedDeviceInfo;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentError;
import net.talveren.gamelib.payment.PaymentEvent;
import net.talveren.gamelib.payment.PaymentEventListener;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.Xuid;
import net.talveren.gamelib.payment.depositbook.Balance;
import net.talveren.gamelib.payment.depositbook.DepositBook;
import net.talveren.gamelib.payment.depositbook.RefundBalance;
import net.talveren.gamelib.payment.depositbook.TransactionHistory;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;
import net.talveren.gamelib.payment.migration.MigrationCodeVerifyResult;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;
import net.talveren.gamelib.payment.shop.Order;
import net.talveren.gamelib.payment.shop.OrderListener;
import net.talveren.gamelib.payment.shop.Product;
import net.talveren.gamelib.payment.shop.ProductList;
import net.talveren.gamelib.payment.shop.PurchaseAlert;
import net.talveren.gamelib.payment.shop.PurchaseAlertSetting;
import net.talveren.gamelib.payment.shop.RestoreResult;
import net.talveren.gamelib.payment.shop.Shop;
import net.talveren.gamelib.payment.shop.SubscriptionHistory;
import net.talveren.gamelib.payment.shop.SubscriptionList;
import net.talveren.gamelib.payment.shop.Ticket;
import net.talveren.gamelib.payment.shop.TicketList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity and Payment stored here are shared by the SDK-facing methods. A request only
 * reaches an initialized SDK when it goes through the same instance initializePayment was called
 * on, which instance() supplies.
 */
public class UnityPluginPayment {
    private static final boolean LOG_ENABLE = false;
    /**
     * Log tag for the "Payment is null" errors written when a call arrives before initialization.
     */
    private static final String TAG = "UnityPluginPayment";

    /**
     * Created lazily by instance() on first use and never reset here, so the same object serves
     * every later call in the process.
     */
    private static UnityPluginPayment sUnityPluginPayment = null;

    /**
     * Overwritten by every initializePayment call, including repeated ones, and handed to Shop by
     * submit and tryCancelingSubmit. It stays null until initializePayment runs.
     */
    private Activity mActivity = null;
    /**
     * Assigned once, from Payment.getInstance() right after Payment.initialize. While it is null,
     * the guarded methods refuse to work.
     */
    private Payment mPayment = null;

    /**
     * Returns the shared instance, creating it with no activity and no Payment on the first call.
     * Both are filled in later by initializePayment.
     */
    public static UnityPluginPayment instance() {
        if (sUnityPluginPayment == null) {
            sUnityPluginPayment = new UnityPluginPayment();
        }
        return sUnityPluginPayment;
    }

    /**
     * Stores the activity on every call but sets up the SDK only while mPayment is still null. A
     * later call with a different appId, bundleId or externalInformation therefore changes only
     * the stored activity.
     */
    public void initializePayment(Activity activity, String appId, String bundleId, Map<String, String> externalInformation) {
        mActivity = activity;
        // The null check keeps Payment.initialize from running twice. getInstance is read straight
        // after initialize, so mPayment refers to the instance that call set up.
        if (mPayment == null) {
            Payment.initialize(activity, appId, bundleId, externalInformation);
            mPayment = Payment.getInstance();
        }
    }

    /**
     * Authorizes with the given token and reports the outcome under "payment_initialized", not
     * under the method name, so the Unity side must listen for that name.
     */
    public void authorize(String token) {
        // Like the other guarded methods, returning here sends no message to Unity. A caller
        // waiting for "payment_initialized" gets no reply when initialization has not happened.
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }

        // The call returns at once. The listener runs later and is the only place a reply to Unity
        // is produced.
        mPayment.authorize(token, new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("payment_initialized", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("payment_initialized", code, message);
            }
        });
    }

    /**
     * Reported to Unity as "registerXUserID", with no payload on success.
     */
    public void registerXuid(String xuid, String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.registerXuid(xuid, password, new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("registerXUserID", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("registerXUserID", code, message);
            }
        });
    }

    /**
     * Passes the adult flag and the date-of-birth text to the SDK unchanged. Any format check on
     * dateOfBirth is left to Payment.registerAge.
     */
    public void registerAge(boolean isAdult, String dateOfBirth) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.registerAge(isAdult, dateOfBirth, new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("registerAge", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("registerAge", code, message);
            }
        });
    }

    /**
     * Sends the AgeVerification entry as the JSON payload on success.
     */
    public void verifyAge() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.verifyAge(new PaymentListener<AgeVerification>() {
            @Override
            public void onSuccess(AgeVerification ageVerification) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = ageVerification.getEntry();
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("verifyAge", 0, "illegal response.");
                    return;
                }
                // Sent outside the try, so success is reported only after getEntry has returned
                // without throwing.
                UnityMessageSender.sendSuccessMessage("verifyAge", jsonObject);

            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("verifyAge", code, message);
            }
        });
    }

    /**
     * Synchronous: returns the SDK's UUID directly, or null when called before initializePayment.
     */
    public String getUuid() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getUuid();
    }

    /**
     * Asks the SDK for the xuid and answers under "queryXUserId". The timeout overload below uses
     * the same name, so Unity cannot tell which of the two calls a reply belongs to.
     */
    public void queryXuid() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.queryXuid(new PaymentListener<Xuid>() {
            @Override
            public void onSuccess(Xuid xuid) {
                JSONObject jsonObject = null;
                try {
                    // The payload comes from parsing the Xuid's toString() as JSON text. If that
                    // text is not a JSON object, the JSONException turns the success into a
                    // failure with code 0.
                    jsonObject = new JSONObject(xuid.toString());
                    UnityMessageSender.sendSuccessMessage("queryXUserId", jsonObject);
                } catch (JSONException jse) {
                    // Throughout this class, a payload that fails local conversion is reported
                    // with code 0 and a fixed message. Errors raised by the SDK keep their own
                    // code in onError.
                    UnityMessageSender.sendFailureMessage("queryXUserId", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryXUserId", code, message);
            }
        });
    }

    /**
     * Returns false both when the SDK reports no authorization and when initializePayment has not
     * run, so false alone does not tell the two apart.
     */
    public boolean isAuthorized() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return false;
        }
        return mPayment.isAuthorized();
    }

    /**
     * Clears the SDK's authorization synchronously and sends nothing to Unity. A later
     * isAuthorized call shows the change.
     */
    public void resetAuthorization(){
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.resetAuthorization();
    }

    /**
     * Returns the SDK's signature of data as a String, or null before initialization. No Unity
     * message is involved.
     */
    public String sign(String data) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.sign(data);
    }

    /**
     * Same flow as queryXuid(), but timeout is forwarded unchanged to Payment.queryXuid, which
     * defines its unit.
     */
    public void queryXuid(int timeout) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.queryXuid(timeout, new PaymentListener<Xuid>() {
            @Override
            public void onSuccess(Xuid xuid) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(xuid.toString());
                    UnityMessageSender.sendSuccessMessage("queryXUserId", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("queryXUserId", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryXUserId", code, message);
            }
        });
    }

    /**
     * Wraps the code string from the SDK in an object with one key. For example, an SDK result of
     * "abc" is sent as {"migration_code":"abc"} under "requestMigrationCode".
     */
    public void requestMigrationCode(int timeout) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.requestMigrationCode(timeout, new PaymentListener<String>() {
            @Override
            public void onSuccess(String uuid) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("migration_code", uuid);
                    UnityMessageSender.sendSuccessMessage("requestMigrationCode", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("requestMigrationCode", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("requestMigrationCode", code, message);
            }
        });
    }

    /**
     * Registers the migration password with the SDK. Success carries no payload.
     */
    public void registerMigrationPassword(final String migrationPassword) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.registerMigrationPassword(migrationPassword, new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("registerMigrationPassword", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("registerMigrationPassword", code, message);
            }
        });
    }

    /**
     * Sends the verify result as parsed JSON under "verifyMigrationCode". The result's toString()
     * must be JSON object text, or the reply becomes a code 0 failure.
     */
    public void verifyMigrationCode(String migrationCode, String migrationPassword) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verifyMigrationCode(migrationCode, migrationPassword, new PaymentListener<MigrationCodeVerifyResult>() {
            @Override
            public void onSuccess(MigrationCodeVerifyResult mcVerifyResult) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(mcVerifyResult.toString());
                    UnityMessageSender.sendSuccessMessage("verifyMigrationCode", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("verifyMigrationCode", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("verifyMigrationCode", code, message);
            }
        });
    }

    /**
     * Registers a uid and password pair with the SDK and reports under
     * "registerMigrationUserAccount", with no payload.
     */
    public void registerMigrationUserAccount(String uid, String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.registerMigrationUserAccount(uid, password, new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("registerMigrationUserAccount", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("registerMigrationUserAccount", code, message);
            }
        });
    }

    /**
     * Checks a uid and password pair and returns the MigrationVerifyResult as JSON, converted the
     * same way as in verifyMigrationCode.
     */
    public void verifyMigrationUserAccount(String uid, String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verifyMigrationUserAccount(uid, password, new PaymentListener<MigrationVerifyResult>() {
            @Override
            public void onSuccess(MigrationVerifyResult mVerifyResult) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(mVerifyResult.toString());
                    UnityMessageSender.sendSuccessMessage("verifyMigrationUserAccount", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("verifyMigrationUserAccount", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("verifyMigrationUserAccount", code, message);
            }
        });
    }

    /**
     * The Unity-facing name carries "Migration", while the SDK method is
     * request3rdPartyUserAccount. The account list is sent as parsed toString() JSON.
     */
    public void requestMigration3rdPartyUserAccount() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.request3rdPartyUserAccount(new PaymentListener<ThirdPartyAccountList>() {
            @Override
            public void onSuccess(ThirdPartyAccountList tPAccountList) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(tPAccountList.toString());
                    UnityMessageSender.sendSuccessMessage("requestMigration3rdPartyUserAccount", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("requestMigration3rdPartyUserAccount", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("requestMigration3rdPartyUserAccount", code, message);
            }
        });
    }

    /**
     * providerId is passed straight through; this layer does not check it against any list of
     * providers.
     */
    public void registerMigration3rdPartyUserAccount(int providerId, String uid, String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.register3rdPartyUserAccount(providerId, uid, password, new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("registerMigration3rdPartyUserAccount", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("registerMigration3rdPartyUserAccount", code, message);
            }
        });
    }

    /**
     * Asks the SDK to unregister the account for one providerId. Only success or failure is
     * reported, with no payload.
     */
    public void unregisterMigration3rdPartyUserAccount(int providerId) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.unregister3rdPartyUserAccount(providerId, new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("unregisterMigration3rdPartyUserAccount", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("unregisterMigration3rdPartyUserAccount", code, message);
            }
        });
    }

    /**
     * Wraps the returned value as {"cleared_uuid": value}. Unlike the uid-based calls, this one
     * takes an access token plus password.
     */
    public void clearMigration3rdPartyUserAccount(int providerId, String accessToken, String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.clear3rdPartyUserAccount(providerId, accessToken, password, new PaymentListener<String>() {
            @Override
            public void onSuccess(String clearedUuid) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cleared_uuid", clearedUuid);
                    UnityMessageSender.sendSuccessMessage("clearMigration3rdPartyUserAccount", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("clearMigration3rdPartyUserAccount", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("clearMigration3rdPartyUserAccount", code, message);
            }
        });
    }

    /**
     * Uses the same JSON conversion as verifyMigrationUserAccount, but the credentials are a
     * provider id, an access token and a password. Replies come under
     * "verifyMigration3rdPartyUserAccount".
     */
    public void verifyMigration3rdPartyUserAccount(int providerId, String accessToken, String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verify3rdPartyUserAccount(providerId, accessToken, password, new PaymentListener<MigrationVerifyResult>() {
            @Override
            public void onSuccess(MigrationVerifyResult mVerifyResult) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(mVerifyResult.toString());
                    UnityMessageSender.sendSuccessMessage("verifyMigration3rdPartyUserAccount", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("verifyMigration3rdPartyUserAccount", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("verifyMigration3rdPartyUserAccount", code, message);
            }
        });
    }

    /**
     * Takes JSON text from Unity, rebuilds a MigrationCodeVerifyResult from it and starts the
     * migration with that object.
     */
    public void requestMigration(String migrationCodeJsonText) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        try {
            // Parsing happens before the SDK call. Text the constructor rejects fails locally with
            // code 0, and no migration request is sent.
            MigrationCodeVerifyResult migrationCodeVerifyResult = new MigrationCodeVerifyResult(migrationCodeJsonText);
            mPayment.requestMigration(migrationCodeVerifyResult, new PaymentListener<Void>() {
                @Override
                public void onSuccess(Void nothing) {
                    UnityMessageSender.sendSuccessMessage("requestMigration", null);
                }

                @Override
                public void onError(int code, String message) {
                    UnityMessageSender.sendFailureMessage("requestMigration", code, message);
                }
            });
        } catch (JSONException jse) {
            UnityMessageSender.sendFailureMessage("requestMigration", 0, "Illegal data.");
        }
    }

    /**
     * Returns the SDK's device-changed flag, or false before initialization.
     */
    public boolean isDeviceChanged() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return false;
        }
        return mPayment.isDeviceChanged();
    }

    /**
     * Refreshes the user token. Only success or failure is reported, under "updateUserToken".
     */
    public void updateUserToken() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.updateUserToken(new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("updateUserToken", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("updateUserToken", code, message);
            }
        });
    }

    /**
     * Returns false before initialization as well as for a device the SDK does not flag, so false
     * does not by itself mean the SDK checked.
     */
    public boolean isDeviceCompromised() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return false;
        }
        return mPayment.isDeviceCompromised();
    }

    /**
     * Shop and DepositBook methods do not check mPayment, so they depend on the SDK having been
     * set up by initializePayment. Replies come under "queryForProductList".
     */
    public void queryProductList() {
        Shop.getInstance().queryProductList(new PaymentListener<ProductList>() {
            @Override
            public void onSuccess(ProductList productList) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = productList.getEntry();
                    UnityMessageSender.sendSuccessMessage("queryForProductList", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("queryForProductList", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryForProductList", code, message);
            }
        });
    }

    /**
     * Rebuilds a Product from Unity's JSON text, asks Shop for an order, and answers under
     * "queryForOrder" from two different callbacks.
     */
    public void queryOrder(String productJsonText) {
        Product product;
        try {
            JSONObject productJsonObject = new JSONObject(productJsonText);
            product = new Product(productJsonObject);
        } catch (Exception e) {
            UnityMessageSender.sendFailureMessage("queryForOrder", 0, "Illegal data.");
            return;
        }
        Shop.getInstance().queryOrder(product, new OrderListener() {
            @Override
            public void onSuccess(Order order) {
                JSONObject orderJsonObject = null;
                try {
                    orderJsonObject = getJsonOrder(order);
                    // getJsonOrder already wrote false, so this put leaves the value unchanged.
                    // The flag is how Unity tells this path from onNeedCautionBeforePurchase,
                    // which sends the same message name.
                    orderJsonObject.put("need_caution", false);
                    UnityMessageSender.sendSuccessMessage("queryForOrder", orderJsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryForOrder", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryForOrder", code, message);
            }

            // Also reported as a success under "queryForOrder", not as a failure. The order is
            // still delivered, and need_caution set to true is the only difference from onSuccess.
            @Override
            public void onNeedCautionBeforePurchase(Order order) {
                JSONObject orderJsonObject = null;
                try {
                    orderJsonObject = getJsonOrder(order);
                    // put replaces the false written by getJsonOrder, so the final payload carries
                    // need_caution true.
                    orderJsonObject.put("need_caution", true);
                    UnityMessageSender.sendSuccessMessage("queryForOrder", orderJsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryForOrder", 0, "Illegal data.");
                }
            }
        });
    }

    /**
     * Fetches a single unfinished order and sends it as converted by getJsonOrder.
     */
    public void queryUnfinishedOrder() {
        Shop.getInstance().queryUnfinishedOrder(new PaymentListener<Order>() {
            @Override
            public void onSuccess(Order order) {
                JSONObject orderJsonObject = null;
                try {
                    orderJsonObject = getJsonOrder(order);
                    UnityMessageSender.sendSuccessMessage("queryUnfinishedOrder", orderJsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryUnfinishedOrder", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryUnfinishedOrder", code, message);
            }
        });
    }

    /**
     * Collects every unfinished order into {"orders":[...]}. An empty list gives an empty array,
     * while one order that fails conversion turns the whole reply into a code 0 failure.
     */
    public void queryUnfinishedOrders() {
        Shop.getInstance().queryUnfinishedOrders(new PaymentListener<List<Order>>() {
            @Override
            public void onSuccess(List<Order> orders) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (Order order : orders) {
                        JSONObject orderJSONObject = getJsonOrder(order);
                        jsonArray.put(orderJSONObject);
                    }
                    JSONObject responseJsonObject = new JSONObject();
                    responseJsonObject.put("orders", jsonArray);
                    UnityMessageSender.sendSuccessMessage("queryUnfinishedOrders", responseJsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("queryUnfinishedOrders", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryUnfinishedOrders", code, message);
            }
        });
    }

    /**
     * Builds the order JSON that Unity receives. It parses order.toString() as JSON text, then
     * writes need_caution false and the purchase and product ids on top.
     */
    JSONObject getJsonOrder(Order order) throws JSONException {
        JSONObject orderJsonObject = new JSONObject(order.toString());
        orderJsonObject.put("need_caution", false);
        // org.json put replaces existing keys, so these values win over any purchase_id or
        // product_id already present in the toString() text.
        orderJsonObject.put("purchase_id", order.getPurchaseId());
        orderJsonObject.put("product_id", order.getProductId());
        return orderJsonObject;
    }

    /**
     * Each restore result becomes {order, success, error_code, error_message}, gathered under
     * "results". A failed order is part of a successful reply, whereas a conversion error fails
     * the whole reply with code 0.
     */
    public void queryRestoreOrderResults() {
        Shop.getInstance().queryRestoreOrderResults(new PaymentListener<List<RestoreResult>>() {
            @Override
            public void onSuccess(List<RestoreResult> restoreResults) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (RestoreResult restoreResult : restoreResults) {
                        JSONObject orderResultsJsonObject = new JSONObject();
                        JSONObject orderJsonObject = getJsonOrder(restoreResult.getOrder());
                        orderResultsJsonObject.put("order", orderJsonObject);
                        orderResultsJsonObject.put("success", restoreResult.isSuccess());
                        orderResultsJsonObject.put("error_code", restoreResult.getErrorCode());
                        orderResultsJsonObject.put("error_message", restoreResult.getErrorMessage());
                        jsonArray.put(orderResultsJsonObject);
                    }
                    JSONObject responseJsonObject = new JSONObject();
                    responseJsonObject.put("results", jsonArray);
                    UnityMessageSender.sendSuccessMessage("queryRestoreOrderResults", responseJsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("queryRestoreOrderResults", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryRestoreOrderResults", code, message);
            }
        });
    }

    /**
     * Looks up an order by the id passed in and sends it, converted by getJsonOrder, under
     * "querySubmittedOrder".
     */
    public void querySubmittedOrder(String orderIdIap) {
        Shop.getInstance().querySubmittedOrder(orderIdIap, new PaymentListener<Order>() {
            @Override
            public void onSuccess(Order order) {
                JSONObject orderJsonObject = null;
                try {
                    orderJsonObject = getJsonOrder(order);
                    UnityMessageSender.sendSuccessMessage("querySubmittedOrder", orderJsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("querySubmittedOrder", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("querySubmittedOrder", code, message);
            }
        });
    }

    /**
     * Starts the purchase for an order rebuilt from Unity's JSON text, using the activity stored
     * by initializePayment. The result is reported under "purchase" rather than "submit".
     */
    public void submit(String orderText) {
        Order order = null;
        try {
            order = new Order(orderText);
        } catch (JSONException e) {
        }
        Shop.getInstance().submit(mActivity, order, new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage("purchase", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("purchase", code, message);
            }
        });
    }

    /**
     * Forwards an activity result to Shop and returns Shop's boolean unchanged. Nothing is sent to
     * Unity from here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return Shop.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns the Boolean from the SDK into the strings "true" or "false" under "status", so Unity
     * receives text rather than a JSON boolean.
     */
    public void confirmPurchaseTransaction() {
        Shop.getInstance().confirmPurchaseTransaction(new PaymentListener<Boolean>() {

            @Override
            public void onSuccess(Boolean canceled) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    if (canceled) {
                        jsonObject.put("status", "true");
                    } else {
                        jsonObject.put("status", "false");
                    }
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("confirmPurchaseTransaction", 0, "Illegal data.");
                    return;
                }
                // Sent after the try, so a failed put returns early with code 0 and never also
                // reports success.
                UnityMessageSender.sendSuccessMessage("confirmPurchaseTransaction", jsonObject);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("confirmPurchaseTransaction", code, message);
            }
        });
    }

    /**
     * Ignores the Boolean passed to onSuccess and reports "restoreOrder" with no payload.
     */
    public void restorePurchaseTransaction() {
        Shop.getInstance().restorePurchaseTransaction(new PaymentListener<Boolean>() {
            @Override
            public void onSuccess(Boolean canceled) {
                UnityMessageSender.sendSuccessMessage("restoreOrder", null);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("restoreOrder", code, message);
            }
        });
    }

    /**
     * Uses the same Product parsing as queryOrder, then asks Shop for the purchase alert and sends
     * its five fields under camelCase keys.
     */
    public void queryPurchaseAlert(String productJsonText) {
        Product product = null;
        try {
            JSONObject productJsonObject = new JSONObject(productJsonText);
            product = new Product(productJsonObject);
        } catch (Exception e) {
            UnityMessageSender.sendFailureMessage("queryPurchaseAlert", 0, "Illegal data.");
            return;
        }

        PaymentListener<PurchaseAlert> listener = new PaymentListener<PurchaseAlert>() {
            // Keeping the callback name in a field lets onSuccess and onError share one string, so
            // both replies use the same name.
            private String mCallbackName = "queryPurchaseAlert";

            @Override
            public void onSuccess(PurchaseAlert alert) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("totalAmount", alert.getTotalAmount());
                    jsonObject.put("thresholdAmount", alert.getThresholdAmount());
                    jsonObject.put("price", alert.getPrice());
                    jsonObject.put("purchaseAlert", alert.isPurchaseAlert());
                    jsonObject.put("displayAlert", alert.isDisplayAlert());
                    UnityMessageSender.sendSuccessMessage(mCallbackName, jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage(mCallbackName, 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, message);
            }
        };
        // The "UTF-8" argument is handed to Shop unchanged; this class does not use it itself.
        Shop.getInstance().queryPurchaseAlert(product, listener, "UTF-8");
    }

    /**
     * Reads the current alert setting and sends purchaseAlert and thresholdAmount under
     * "queryPurchaseAlertSetting".
     */
    public void queryPurchaseAlertSetting() {
        PaymentListener<PurchaseAlertSetting> listener = new PaymentListener<PurchaseAlertSetting>() {
            private String mCallbackName = "queryPurchaseAlertSetting";

            @Override
            public void onSuccess(PurchaseAlertSetting alertSetting) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("purchaseAlert", alertSetting.isPurchaseAlert());
                    jsonObject.put("thresholdAmount", alertSetting.getThresholdAmount());
                    UnityMessageSender.sendSuccessMessage(mCallbackName, jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage(mCallbackName, 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, message);
            }
        };
        Shop.getInstance().getPurchaseAlertSetting(listener);
    }

    /**
     * Passes the flag and threshold to Shop unchanged. Success carries no payload, so reading the
     * stored setting back takes a queryPurchaseAlertSetting call.
     */
    public void updatePurchaseAlertSetting(boolean purchaseAlert, double thresholdAmount) {
        PaymentListener<Void> listener = new PaymentListener<Void>() {
            private String mCallbackName = "updatePurchaseAlertSetting";

            @Override
            public void onSuccess(Void nothing) {
                UnityMessageSender.sendSuccessMessage(mCallbackName, null);
            }
            
            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, message);
            }
        };
        Shop.getInstance().updatePurchaseAlertSetting(purchaseAlert, thresholdAmount, listener, "UTF-8");
    }

    /**
     * Each ticket becomes an object of five camelCase fields, collected under "tickets". A put
     * failure on any ticket fails the whole reply with code 0.
     */
    public void queryTicketStatus() {
        PaymentListener<TicketList> listener = new PaymentListener<TicketList>() {
            private String mCallbackName = "queryTicketStatus";

            public void onSuccess(TicketList tickets) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (Ticket ticket : tickets.getTickets()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("amenityLabel", ticket.getAmenityLabel());
                        jsonObject.put("ticketStartDatetime", ticket.getTicketStartDatetime());
                        jsonObject.put("ticketEndDatetime", ticket.getTicketEndDatetime());
                        jsonObject.put("allowNextPurchase", ticket.getAllowNextPurchase());
                        jsonObject.put("validDays", ticket.getValidDays());
                        jsonArray.put(jsonObject);
                    }
                    JSONObject jsonObjectToSend = new JSONObject();
                    jsonObjectToSend.put("tickets", jsonArray);
                    UnityMessageSender.sendSuccessMessage(mCallbackName, jsonObjectToSend);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage(mCallbackName, 0, "Illegal data.");
                }
            }

            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, message);
            }
        };

        Shop.getInstance().queryTicketStatus(listener);
    }

    /**
     * Same conversion as queryProductList, but for subscription products, under
     * "querySubscriptionProductList".
     */
    public void querySubscriptionProductList() {
        PaymentListener<ProductList> listener = new PaymentListener<ProductList>() {
            @Override
            public void onSuccess(ProductList productList) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = productList.getEntry();
                    UnityMessageSender.sendSuccessMessage("querySubscriptionProductList", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("querySubscriptionProductList", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("querySubscriptionProductList", code, message);
            }
        };

        Shop.getInstance().querySubscriptionProductList(listener);
    }

    /**
     * Wraps the SDK's array entry under the "subscriptions" key, so Unity receives an object
     * rather than a bare array.
     */
    public void querySubscriptionStatus() {
        PaymentListener<SubscriptionList> listener = new PaymentListener<SubscriptionList>() {
            private String mCallbackName = "querySubscriptionStatus";

            @Override
            public void onSuccess(SubscriptionList subscriptions) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("subscriptions", subscriptions.getArrayEntry());
                    UnityMessageSender.sendSuccessMessage(mCallbackName, jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage(mCallbackName, 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, message);
            }
        };
        Shop.getInstance().querySubscriptionStatus(listener);
    }

    /**
     * offset and limit go to Shop unchanged; any paging rules are left to
     * Shop.querySubscriptionHistory.
     */
    public void querySubscriptionHistory(int offset, int limit) {
        PaymentListener<SubscriptionHistory> listener = new PaymentListener<SubscriptionHistory>() {
            private String mCallbackName = "querySubscriptionHistory";

            @Override
            public void onSuccess(SubscriptionHistory subscriptionHistories) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = subscriptionHistories.getEntry();
                    UnityMessageSender.sendSuccessMessage(mCallbackName, jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage(mCallbackName, 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, message);
            }
        };

        Shop.getInstance().querySubscriptionHistory(offset, limit, listener);
    }

    /**
     * Builds one listener and chooses between the two DepositBook overloads; both reply under
     * "queryBalance".
     */
    public void queryBalance(int depositId) {
        PaymentListener<Balance> listener = new PaymentListener<Balance>() {

            @Override
            public void onSuccess(Balance balance) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = balance.getEntry();
                    UnityMessageSender.sendSuccessMessage("queryBalance", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("queryBalance", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryBalance", code, message);
            }
        };

        // -1 queries the balance without a specific deposit id
        if (depositId == -1) {
            DepositBook.getInstance().queryBalance(listener);
        } else {
            // Every other value, including 0 or negatives other than -1, goes to the overload that
            // takes an id. For example, -2 is sent as a deposit id.
            DepositBook.getInstance().queryBalance(depositId, listener);
        }
    }

    /**
     * Reported under "queryTransactionHistory", not under the method name. offset and limit are
     * forwarded unchanged.
     */
    public void queryHistory(int offset, int limit) {
        PaymentListener<TransactionHistory> listener = new PaymentListener<TransactionHistory>() {

            @Override
            public void onSuccess(TransactionHistory transactionHistory) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = transactionHistory.getEntry();
                    UnityMessageSender.sendSuccessMessage("queryTransactionHistory", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("queryTransactionHistory", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryTransactionHistory", code, message);
            }
        };
        DepositBook.getInstance().queryHistory(offset, limit, listener);
    }

    /**
     * Sends the refund balance entry JSON under "queryRefundBalance".
     */
    public void queryRefundBalance() {
        PaymentListener<RefundBalance> listener = new PaymentListener<RefundBalance>() {

            @Override
            public void onSuccess(RefundBalance refundBalance) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = refundBalance.getEntry();
                    UnityMessageSender.sendSuccessMessage("queryRefundBalance", jsonObject);
                } catch (JSONException jse) {
                    UnityMessageSender.sendFailureMessage("queryRefundBalance", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("queryRefundBalance", code, message);
            }
        };

        DepositBook.getInstance().queryRefundBalance(listener);
    }

    /**
     * Returns the app id held by the SDK, or null before initialization.
     */
    public String getAppId() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }

        return mPayment.getAppId();
    }

    /**
     * Synchronous: looks up the error for a code and returns it as JSON text with error_code,
     * error_message, error_level and error_location. Returns null before initialization or when
     * building the object fails.
     */
    public String getError(int code) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        PaymentError error = mPayment.getError(code);
        JSONObject jsonObject = new JSONObject();
        try {
            // Each put returns the same JSONObject, so the chain fills one object.
            jsonObject.put("error_code", error.getErrorCode())
                .put("error_message", error.getErrorMessage())
                .put("error_level", error.getErrorLevel())
                .put("error_location", error.getErrorLocation());
        } catch (JSONException jse) {
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Passes the nonce to the SDK's device check and sends the result as snake_case JSON under
     * "verifyDevice".
     */
    public void verifyDevice(String nonce) {
        Payment.getInstance().verifyDevice(nonce, new PaymentListener<DeviceVerifyResult>() {
            @Override
            public void onSuccess(DeviceVerifyResult result) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("verify_result_code", result.getVerifyResultCode())
                        .put("compromised", result.isCompromised())
                        .put("emulator", result.isEmulator())
                        .put("debug", result.isDebug())
                        .put("installer", result.getInstaller())
                        .put("bundle_id", result.getPackageName())
                        .put("app_version", result.getAppVersion())
                        .put("os_version", result.getOsVersion());
                    // The SafetyNet part is optional. sf_entry is added only when the result
                    // carries one, so Unity has to handle the key being absent.
                    DeviceVerifyResult.SafetyNetResult safetyNetResult = result.getSafetyNetResult();
                    if (safetyNetResult != null) {
                        JSONObject jsonObjectSfRes = new JSONObject();
                        jsonObjectSfRes.put("verify_result_code", safetyNetResult.getVerifyResultCode())
                            .put("apk_package_name", safetyNetResult.getApkPackageName())
                            .put("apk_certificate_digest", safetyNetResult.getApkCertificateDigest())
                            .put("apk_digest", safetyNetResult.getApkDigest())
                            .put("cts_profile_match", safetyNetResult.isCtsProfileMatch())
                            .put("basic_integrity", safetyNetResult.isBasicIntegrity());
                        jsonObject.put("sf_entry", jsonObjectSfRes);
                    }
                } catch (JSONException jse) {
                    // Any put failure discards the partial object and reports code 0 instead of
                    // sending an incomplete result.
                    UnityMessageSender.sendFailureMessage("verifyDevice", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("verifyDevice", jsonObject);
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("verifyDevice", code, message);
            }
        });
    }

    /**
     * Sends LinkedDeviceInfo.getJson() as is, with no conversion step, so this call has no code 0
     * failure path.
     */
    public void requestActiveDeviceInfo() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.requestActiveDeviceInfo(new PaymentListener<LinkedDeviceInfo>() {
            @Override
            public void onSuccess(LinkedDeviceInfo result) {
                UnityMessageSender.sendSuccessMessage("requestActiveDeviceInfo", result.getJson());
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("requestActiveDeviceInfo", code, message);
            }
        });
    }

    /**
     * Same shape as requestActiveDeviceInfo, but calls the SDK's updateActiveDevice and replies
     * under "updateActiveDevice".
     */
    public void updateActiveDevice() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.updateActiveDevice(new PaymentListener<LinkedDeviceInfo>() {
            @Override
            public void onSuccess(LinkedDeviceInfo result) {
                UnityMessageSender.sendSuccessMessage("updateActiveDevice", result.getJson());
            }

            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("updateActiveDevice", code, message);
            }
        });

    }

    /**
     * Registers a listener that forwards each SDK event to Unity as a success message under
     * "messageHandler". Before initializePayment, no listener is set.
     */
    public void setMessageHandler() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.setEventListener(new PaymentEventListener() {
            @Override
            public void onEvent(final PaymentEvent event) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The payload carries only the event's code and message under these two keys.
                    jsonObject.put("code", event.getCode());
                    jsonObject.put("message", event.getMessage());
                } catch (JSONException jse) { }
                UnityMessageSender.sendSuccessMessage("messageHandler", jsonObject);
            }
        });
    }

    /**
     * Country code from the SDK, or null before initialization.
     */
    public String getCountryCode() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getCountryCode();
    }

    /**
     * Currency code from the SDK, or null before initialization.
     */
    public String getCurrencyCode() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getCurrencyCode();
    }

    /**
     * These debug setters write static fields of PurchaseSettings. Each value applies process-wide
     * to later purchase handling until it is set again; nothing here resets them.
     */
    public void debugSetForceFailPurchaseCommit(boolean value){
        PurchaseSettings.sForceFailPurchaseCommit = value;
    }
    public void debugSetSkipConsumePurchase(boolean value){
        PurchaseSettings.sSkipConsumePurchase = value;
    }
    public void debugGameLibProductListPriority(boolean value){
        PurchaseSettings.sPrioritizeGameLibProductList = value;
    }

    /**
     * Passes the stored activity to Shop and returns Shop's answer synchronously. No Unity message
     * is sent.
     */
    public boolean tryCancelingSubmit(){
        return Shop.getInstance().tryCancelingSubmit(mActivity);
    }

    /**
     * Passes the key, category and values to the SDK and returns its boolean directly.
     */
    public boolean sendLogOnce(String key, String category, String values) {
        return mPayment.sendLogOnce(key, category, values);
    }
    /**
     * Same as the overload above, with rate forwarded unchanged to Payment.sendLogOnce.
     */
    public boolean sendLogOnce(String key, String category, String values, float rate) {
        return mPayment.sendLogOnce(key, category, values, rate);
    }

}
