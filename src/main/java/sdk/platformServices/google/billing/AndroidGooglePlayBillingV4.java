/*
 * Implements purchase, product listing and restore on the older SkuDetails API, for clients
 * without product details support. Product listing queries in-app items through a MultiCallback
 * that merges the responses before posting ProductDescription entries to native code on the GL
 * thread. A purchase queries the product id both as an in-app item and as a subscription. Each
 * answer goes to ON_PURCHASE_GET_DETAILS, which either launches the billing flow on the UI thread
 * or reports the failure through onPurchaseCallback. Restore queries owned in-app purchases and
 * hands them to the shared ON_QUERY_PURCHASES handler in the base class.
 */
package sdk.platformServices.google.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalnodor.loader.JalnodorLoaderActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.platformServices.billing.ProductDescription;

@Deprecated
public class AndroidGooglePlayBillingV4 extends AndroidGooglePlayBilling
{

    /**
     * Gathers several asynchronous detail responses, one per registered key, and reports once
     * after every key has answered; a new instance is made per request so results from different
     * requests never mix.
     */
    private class MultiCallback
    {
        /**
         * A null value means the key is still waiting; a filled value holds the BillingResult and
         * the details list.
         */
        private final Map<Object, Object[]> results = new HashMap<>();

        public SkuDetailsResponseListener createCallback(Object key)
        {
            // The key is registered as waiting before the query starts, so an early answer for
            // another key cannot make the set look complete.
            results.put(key, null);
            return new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList)
                {
                    Log.d(TAG, "MultiCallback.onSkuDetailsResponse(key = " + key + ")" + rToStr(billingResult));
                    Object[] value = new Object[]{billingResult, skuDetailsList};
                    results.put(key, value);
                    checkIfAllCallbacksReceived();
                }

                // Any OK result wins over a failed one: the first result seen is kept unless it
                // failed and a later one is OK, and the lists from all keys are concatenated. For
                // example, key A failing and key B returning OK with 2 items reports B's result
                // with those 2 items, whatever the map order.
                private void checkIfAllCallbacksReceived()
                {
                    List<SkuDetails> skuDetailsListResult = new ArrayList<>();
                    BillingResult billingResultResult = null;
                    for (Map.Entry<Object, Object[]> entry : results.entrySet())
                    {
                        if (entry.getValue() == null)
                        {
                            // A key that is still waiting stops the merge; the last response to
                            // arrive completes it.
                            return;
                        }
                        BillingResult billingResult = (BillingResult) entry.getValue()[0];
                        List<SkuDetails> skuDetailsList = (List<SkuDetails>) entry.getValue()[1];
                        if (billingResultResult == null || (!isOk(billingResultResult) && isOk(billingResult)))
                        {
                            billingResultResult = billingResult;
                        }
                        if (skuDetailsList != null)
                        {
                            skuDetailsListResult.addAll(skuDetailsList);
                        }
                    }
                    // With no OK result at all, native code gets that error together with a null
                    // list.
                    if (!isOk(billingResultResult))
                    {
                        onProductsInformationLoaded(billingResultResult, null);
                        return;
                    }
                    Log.d(TAG, "Query products was successful.");

                    onProductsInformationLoaded(billingResultResult, skuDetailsListResult);
                }
            };
        }
    }
    /**
     * Runs once for each type queried by requestPurchaseImpl, so twice per purchase request.
     */
    private final SkuDetailsResponseListener ON_PURCHASE_GET_DETAILS = new SkuDetailsResponseListener()
    {
        @Override
        public void onSkuDetailsResponse(final BillingResult billingResult, List<SkuDetails> skuDetailsList)
        {
            Log.d(TAG, "ON_PURCHASE_GET_DETAILS.onSkuDetailsResponse" + rToStr(billingResult));

            if (!isOk(billingResult))
            {
                onPurchaseCallback(billingResult, null);
                return;
            }

            // An OK answer with no details still reports, sending native code an OK code with a
            // null purchase; because both types are queried, the type the id does not belong to
            // may produce this next to the real purchase flow.
            if (skuDetailsList.isEmpty())
            {
                onPurchaseCallback(billingResult, null);
            }
            else
            {
                // Attempt to launch the in-app purchase Activity
                final SkuDetails skuDetails = skuDetailsList.iterator().next();
                // Only the first details entry is used, and the flow is launched on the UI thread
                // because it shows Play's purchase screen.
                JalnodorLoaderActivity.instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        BillingResult result = billingClient.launchBillingFlow(JalnodorLoaderActivity.instance, flowParams);
                        Log.d(TAG, "billingClient.launchBillingFlow" + rToStr(result));
                        Log.d(TAG, "Trying to buy : " + skuDetails.getSku() + ", type  " + skuDetails.getType());
                        // Only a failed launch is reported here; a completed purchase arrives
                        // later through ON_PURCHASES_UPDATED.
                        if (!isOk(result))
                        {
                            onPurchaseCallback(result, null);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void requestProductInformationImpl(String[] productIds)
    {
        // Only in-app items are listed, and the MultiCallback has a single key, so it reports as
        // soon as that one response arrives.
        requestProductInformation(Arrays.asList(productIds), BillingClient.SkuType.INAPP, new MultiCallback().createCallback(BillingClient.SkuType.INAPP));
    }

    private void requestProductInformation(List<String> productIdList, String skuType, SkuDetailsResponseListener callback)
    {
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(productIdList).setType(skuType)
                .build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, callback);
    }

    /**
     * Builds the descriptions on the GL thread and calls native code from there.
     */
    private void onProductsInformationLoaded(BillingResult billingResult, final List<SkuDetails> skuDetails)
    {
        Log.d(TAG, "onProductsInformationLoaded" + rToStr(billingResult));
        JalnodorLoaderActivity.instance.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (skuDetails != null)
                {
                    // Entries keep the merged list's order; price is the store's formatted string
                    // and the title goes into the field named tittle.
                    ProductDescription[] productDescription = new ProductDescription[skuDetails.size()];
                    for (int i = 0; i < skuDetails.size(); i++)
                    {
                        SkuDetails sku = skuDetails.get(i);
                        ProductDescription description = new ProductDescription();
                        description.price = sku.getPrice();
                        description.productId = sku.getSku();
                        description.tittle = sku.getTitle();
                        productDescription[i] = description;
                        Log.d(TAG, "sku.getSku: " + description.productId  + ", type:" + sku.getType());
                    }
                    Log.d(TAG, "onProductsInformationLoaded");
                    AndroidGooglePlayBilling.native_onProductListCallback(billingResult.getResponseCode(), billingResult.getDebugMessage(), productDescription);
                }
                else
                {
                    AndroidGooglePlayBilling.native_onProductListCallback(billingResult.getResponseCode(), billingResult.getDebugMessage(), null);
                }
            }
        });
    }

    @Override
    public void requestPurchaseImpl(String productId)
    {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        // Both types are queried with the same listener, and their two answers can arrive in
        // either order.
        querySkuDetailsForPurchase(skuList, BillingClient.SkuType.INAPP);
        querySkuDetailsForPurchase(skuList, BillingClient.SkuType.SUBS);
    }


    private void querySkuDetailsForPurchase(List<String> skuList, String skuType)
    {
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(skuType)
                .build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, ON_PURCHASE_GET_DETAILS);
    }

    @Override
    public void restoreTransactionsImpl()
    {
        // Queries in-app purchases only; results go to the shared handler in the base class.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, ON_QUERY_PURCHASES);
    }

}
