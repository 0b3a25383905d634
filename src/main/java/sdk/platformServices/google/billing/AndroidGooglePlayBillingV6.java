/*
 * Fetches Google Play details for one-time products, starts purchase flows and restores owned
 * purchases, passing the results on to native code and to listeners inherited from the parent
 * class. A product-information request builds one query per product type and routes each response
 * through a MultiCallback. The MultiCallback collects responses until every listener it created
 * has answered, then converts the combined details into ProductDescription objects on the GL
 * thread. A purchase first queries the product's details, then launches the billing flow on the UI
 * thread, and a failed step goes to onPurchaseCallback. Restoring purchases hands the
 * owned-purchase query to ON_QUERY_PURCHASES, and all of these steps use the shared billingClient.
 */
package sdk.platformServices.google.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jalnodor.loader.JalnodorLoaderActivity;

import java.util.ArrayList;
import java.util.List;

import sdk.platformServices.billing.ProductDescription;

public class AndroidGooglePlayBillingV6 extends AndroidGooglePlayBilling {

    @Override
    public void requestProductInformationImpl(String[] productIDs) {
        // A new MultiCallback for each request keeps its counter and collected lists apart from
        // any request still in flight. Only one listener is created here, so results are delivered
        // as soon as that single response arrives.
        MultiCallback multiCallback = new MultiCallback();
        requestProductInformation(productIDs, BillingClient.ProductType.INAPP, multiCallback);
    }

    /**
     * createCallback raises the MultiCallback's registered count before the async query is sent,
     * so the completion check in the listener already includes this query when its response comes
     * back.
     */
    private void requestProductInformation(String[] productIDs, String productType,
                                           MultiCallback multiCallback) {
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<QueryProductDetailsParams.Product>();
        for (String productID : productIDs)
            skuList.add(buildProduct(productID, productType));
        QueryProductDetailsParams params = buildProductParams(skuList);
        billingClient.queryProductDetailsAsync(params, multiCallback.createCallback(productType));
    }

    private void onProductsInformationLoaded(final BillingResult billingResult,
                                             final List<ProductDetails> products) {
        Log.d(TAG, "onProductsInformationLoaded" + rToStr(billingResult));
        // Conversion and the native callback are posted to the GL thread instead of running on the
        // billing client's callback thread.
        JalnodorLoaderActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // products is null when the MultiCallback found no OK result, and the native side
                // then gets a null array together with the response code and debug message.
                ProductDescription[] productDescriptions = null;
                if (products != null) {
                    productDescriptions = new ProductDescription[products.size()];
                    for (int i = 0; i < products.size(); i++) {
                        ProductDetails product = products.get(i);
                        productDescriptions[i] = new ProductDescription();
                        // The price is read from the one-time purchase offer, which matches the
                        // INAPP type used by requestProductInformationImpl.
                        productDescriptions[i].price = product.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        productDescriptions[i].productId = product.getProductId();
                        productDescriptions[i].tittle = product.getTitle();
                        Log.d(TAG, "product type:" + product.getProductId());
                    }
                    Log.d(TAG, "onProductsInformationLoaded");
                }
                native_onProductListCallback(billingResult.getResponseCode(),
                        billingResult.getDebugMessage(), productDescriptions);
            }
        });
    }

    @Override
    public void requestPurchaseImpl(final String productID) {
        requestPurchase(productID, BillingClient.ProductType.INAPP);
    }

    /**
     * A purchase takes two asynchronous steps: this details query, then ON_PURCHASE_GET_DETAILS
     * launches the flow. Callers can pass a product type other than INAPP, and the listener
     * handles that case.
     */
    public void requestPurchase(String productID, String productType) {
        QueryProductDetailsParams params = buildProductParams(toList(buildProduct(productID, productType)));
        billingClient.queryProductDetailsAsync(params, ON_PURCHASE_GET_DETAILS);
    }

    @Override
    public void restoreTransactionsImpl() {
        queryPurchasesAsync(BillingClient.ProductType.INAPP);
    }

    /**
     * The product type filters which owned purchases are returned, and the results go to
     * ON_QUERY_PURCHASES.
     */
    private void queryPurchasesAsync(final String productType) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        billingClient.queryPurchasesAsync(params, ON_QUERY_PURCHASES);
    }

    private final ProductDetailsResponseListener ON_PURCHASE_GET_DETAILS = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, final List<ProductDetails> productDetailsList) {
            Log.d(TAG, "ON_PURCHASE_GET_DETAILS.onSkuDetailsResponse" + rToStr(billingResult));
            // A successful query with an empty list, such as one for an unknown product ID, takes
            // the else branch and is passed to onPurchaseCallback still carrying the OK result.
            if (isOk(billingResult) && !productDetailsList.isEmpty()) {
                final ProductDetails productDetails = productDetailsList.get(0);
                // The first returned details are captured as final so the UI-thread runnable can
                // use them, and launchBillingFlow runs there with the loader activity as host.
                JalnodorLoaderActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
                        // The branch follows the type reported in the returned details, not the
                        // type that was requested.
                        if(productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                           productDetailsParamsList = buildParamsForInApp(productDetails);
                        } else {
                            productDetailsParamsList = buildParamsForSubs(productDetails);
                        }
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList).build();
                        BillingResult responseCode = billingClient.launchBillingFlow(JalnodorLoaderActivity.instance, billingFlowParams);
                        // Only a failed launch is reported here. The outcome of a flow that did
                        // start is not delivered through this listener.
                        if(!isOk(responseCode))
                            onPurchaseCallback(responseCode, null);
                    }
                    private List<BillingFlowParams.ProductDetailsParams> buildParamsForInApp(ProductDetails productDetails) {
                        return toList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );
                    }

                    private List<BillingFlowParams.ProductDetailsParams> buildParamsForSubs(ProductDetails productDetails) {
                        // Non-INAPP products need an offer token, and the first offer listed for
                        // the product is used.
                        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                        return toList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        );
                    }
                });
            } else {
                onPurchaseCallback(billingResult, null);
            }
        }
    };

    /**
     * Pairs one product ID with its product type, and is used for both the batch query and the
     * single-product purchase query.
     */
    private static QueryProductDetailsParams.Product buildProduct(String productID, String productType) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productID)
                .setProductType(productType)
                .build();
    }

    private static QueryProductDetailsParams buildProductParams(List<QueryProductDetailsParams.Product> productList) {
        return QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
    }

    /**
     * Fans several detail queries into one result by counting the listeners it creates and the
     * responses they receive. It calls onProductsInformationLoaded once, when the two counts
     * become equal.
     */
    private class MultiCallback {
        public ProductDetailsResponseListener createCallback(final String key) {
            numCallbacksRegistered++;
            return new ProductDetailsResponseListener() {

                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    Log.d(TAG, "MultiCallback.onSkuDetailsResponse(key = " + key + ")" + rToStr(billingResult));
                    // Details from every response are merged, whatever that response's result was.
                    items.addAll(productDetailsList);
                    billingResults.add(billingResult);
                    // With two listeners, the first response makes the size 1 against a count of
                    // 2, so nothing happens. The second makes it 2 against 2 and triggers
                    // delivery.
                    if (numCallbacksRegistered == billingResults.size()) {
                        // Any OK result makes the overall result a success with all merged items.
                        // For example, results [ERROR, OK] report OK with the items, while [ERROR,
                        // SERVICE_UNAVAILABLE] report ERROR with null items.
                        BillingResult overallResult = findOkResult();
                        boolean hasOk = overallResult != null;
                        if (!hasOk) {
                            overallResult = billingResults.get(0);
                        }
                        onProductsInformationLoaded(overallResult, hasOk ? items : null);
                    }
                }

                private BillingResult findOkResult() {
                    for (BillingResult result : billingResults) {
                        if (isOk(result)) {
                            return result;
                        }
                    }
                    return null;
                }
            };
        }

        /**
         * Every createCallback call must happen before any response arrives, or the count could be
         * reached early and partial results delivered.
         */
        private int numCallbacksRegistered;
        private final List<ProductDetails> items = new ArrayList<ProductDetails>();
        private final List<BillingResult> billingResults = new ArrayList<BillingResult>();
    }
}
