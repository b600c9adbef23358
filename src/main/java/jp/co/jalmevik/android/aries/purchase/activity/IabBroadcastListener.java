/*
 * One-method callback interface taking no arguments and returning nothing.
 */
package jp.co.jalmevik.android.aries.purchase.activity;

public interface IabBroadcastListener {
    void receivedBroadcast();
}
