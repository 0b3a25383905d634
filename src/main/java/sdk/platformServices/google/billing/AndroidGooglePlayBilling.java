/*
 * Static facade over the Play Billing client that native code uses to buy, list, restore and
 * consume in-app products, handing version-specific work to a subclass. start builds the shared
 * BillingClient and connects. When setup finishes, it marks billing ready, picks
 * AndroidGooglePlayBillingV6 if product details are supported and AndroidGooglePlayBillingV4
 * otherwise, and replays any restore requested earlier. Purchase updates, query results and
 * failures all funnel into onPurchaseCallback, which posts them to the GL thread and on to native
 * code. The static client, the subclass instance and the ready flag are shared by every path, so
 * requestPurchase and requestProductInformation need setup to have finished first.
 */
package sdk.platformServices.google.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jalnodor.loader.JalnodorLoaderActivity;

import java.util.ArrayList;
import java.util.List;

import sdk.platformServices.billing.ProductDescription;
import sdk.platformServices.google.billing.util.BillingPurchase;

abstract class AndroidGooglePlayBilling
{
    protected static final String TAG = "GooglePlayBilling";
    /**
     * Shared with the subclasses, which send their queries and purchase flows through it.
     */
    protected static BillingClient billingClient;
    /**
     * Null until the first setup callback; every *Impl call is dispatched through it.
     */
    private static AndroidGooglePlayBilling instance;

    protected final boolean SUBS_ADDITIONAL_WAY = false;

    /**
     * Ready flag, set by the setup callback and cleared by disconnection or stop;
     * restoreTransactions and isSupported read it.
     */
    private static boolean androidGooglePlayBillingInitialize = false;
    /**
     * Remembers a restore requested before setup finished, so the setup callback can run it then.
     */
    private static boolean restoreTransactionsOnInitialized = false;


    public static void start(final String publicKey)
    {
        // Pending purchases are enabled, and every purchase update from the client goes to
        // ON_PURCHASES_UPDATED.
        billingClient = BillingClient
                .newBuilder(JalnodorLoaderActivity.instance)
                .enablePendingPurchases()
                .setListener(ON_PURCHASES_UPDATED)
                .build();

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                Log.d(TAG, "onBillingSetupFinished" + rToStr(billingResult));
                // The flag is set on any setup response, not only an OK one; the response code is
                // only logged.
                androidGooglePlayBillingInitialize = true;
                // The path is picked before a waiting restore runs on it.
                instance = isOk(billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)) ? new AndroidGooglePlayBillingV6() : new AndroidGooglePlayBillingV4();
                if (restoreTransactionsOnInitialized)
                {
                    restoreTransactions();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // After a disconnection the flag stays false, so restores requested afterwards are
                // deferred until a setup callback runs again.
                Log.d(TAG, "Problem setting up in-app billing");
                // Uh oh, we don't get in-app billing ready.
                androidGooglePlayBillingInitialize = false;
            }
        });
    }

    /**
     * Clears only the ready flag, so later restores are deferred; the client connection is not
     * ended here.
     */
    public static void stop()
    {
        androidGooglePlayBillingInitialize = false;
    }

    /**
     * Uses an inverted code for native: 0 means billing is ready and 1 means it is not, so before
     * setup finishes this returns 1.
     */
    public static int isSupported()
    {
        return !androidGooglePlayBillingInitialize ? 1 : 0;
    }

    public static void requestPurchase(String productId)
    {
        instance.requestPurchaseImpl(productId);
    }

    public abstract void requestPurchaseImpl(String productId);

    public static void requestProductInformation(String[] productIds)
    {
        instance.requestProductInformationImpl(productIds);
    }

    public abstract void requestProductInformationImpl(String[] productIds);

    /**
     * Switches to the UI thread before checking readiness; if billing is not ready, the restore is
     * parked until the setup callback replays it.
     */
    public static void restoreTransactions()
    {
        JalnodorLoaderActivity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!androidGooglePlayBillingInitialize)
                {
                    restoreTransactionsOnInitialized = true;
                    return;
                }

                instance.restoreTransactionsImpl();
            }
        });
    }

    public abstract void restoreTransactionsImpl();

    /**
     * Consumption runs asynchronously; on success ON_CONSUME_FINISHED starts a new restore so
     * native code receives the purchases still owned.
     */
    public static void consumeItem(String dataPurchaseToken)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(dataPurchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, ON_CONSUME_FINISHED);
    }

    /**
     * Result handler for restores: an error is only logged and an empty list sends nothing, so
     * native code hears back only when at least one purchase is owned.
     */
    protected final static PurchasesResponseListener ON_QUERY_PURCHASES = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult,
                                             List<Purchase> purchases)
        {
            Log.d(TAG, "onQueryPurchasesResponse" + rToStr(billingResult));
            if (!isOk(billingResult))
            {
                Log.d(TAG, "Error in onQueryPurchasesResponse");
                return;
            }
            Log.d(TAG, "Query inventory was successful. Size = " + purchases.size());
            if (!purchases.isEmpty())
            {
                onPurchaseCallback(billingResult, purchases);
            }
        }
    };


    public static boolean purchaseInProgress = false;

    /**
     * Called once per purchase, or once with a null purchase when the result is not a usable list.
     */
    public static native void native_onPurchaseCallback(int responseCode, String responseMessage, BillingPurchase billingResult);

    /**
     * Receives the product list, or null when the query failed.
     */
    public static native void native_onProductListCallback(int responseCode, String responseMessage, ProductDescription[] productDescriptions);

    /**
     * Receives the outcome of purchases started by a billing flow, whether success, cancellation
     * or error.
     */
    private final static PurchasesUpdatedListener ON_PURCHASES_UPDATED = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
        {
            Log.d(TAG, "onPurchasesUpdated" + rToStr(billingResult));
            onPurchaseCallback(billingResult, list);
        }
    };

    /**
     * Posts to the GL thread. An OK result with a list sends one native call per purchase, each
     * with the same code and message, so three purchases give three calls and an OK empty list
     * gives none. Any other case, including OK with a null list, sends a single call with a null
     * purchase.
     */
    public static void onPurchaseCallback(final BillingResult billingResult,
                                          final List<Purchase> list)
    {
        Log.d(TAG, "onPurchaseCallback" + rToStr(billingResult));

        JalnodorLoaderActivity.instance.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isOk(billingResult) && list != null)
                {
                    for (Purchase purchase : list)
                    {
                        final BillingPurchase billingPurchase = new BillingPurchase(purchase);
                        AndroidGooglePlayBilling.native_onPurchaseCallback(billingResult.getResponseCode(), billingResult.getDebugMessage(), billingPurchase);
                    }
                }
                else
                {
                    AndroidGooglePlayBilling.native_onPurchaseCallback(billingResult.getResponseCode(), billingResult.getDebugMessage(), null);
                }
            }
        });
    }

    /**
     * A failed consume is only logged; no restore follows it.
     */
    private final static ConsumeResponseListener ON_CONSUME_FINISHED = new ConsumeResponseListener()
    {
        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken)
        {
            Log.d(TAG, "onConsumeResponse" + rToStr(result));
            if (isOk(result))
            {
                restoreTransactions();
            }
        }
    };


    protected static boolean isOk(BillingResult result)
    {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Formats a result for logs, so code 0 with message ok becomes "(0 : ok)".
     */
    protected static String rToStr(BillingResult result)
    {
        return "(" + result.getResponseCode() + " : " + result.getDebugMessage() + ")";
    }

    /**
     * Builds a mutable list sized for exactly the one element it holds.
     */
    @SuppressWarnings({"CollectionAddAllCanBeReplacedByConstructor", "unused", "SameParameterValue"})
    protected static <T> List<T> toList(T val)
    {
        List<T> list = new ArrayList<T>(1);
        list.add(val);
        return list;
    }

}
