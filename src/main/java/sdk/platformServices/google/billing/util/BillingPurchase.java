/*
 * Copies a Play Billing Purchase into plain public fields once, in the constructor. productId
 * keeps only the first entry of getSkus(), the purchase token is stored as receipt and the
 * original JSON as raw.
 */
package sdk.platformServices.google.billing.util;

import com.android.billingclient.api.Purchase;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class BillingPurchase {
    public String orderID;
    public String packageID;
    public String raw;
    public String signature;
    public String receipt;
    public String productId;
    public int state;

    public BillingPurchase(Purchase purchase) {
        orderID = purchase.getOrderId();
        packageID = purchase.getPackageName();
        productId = purchase.getSkus().iterator().next();
        state = purchase.getPurchaseState();
        receipt = purchase.getPurchaseToken();
        raw = purchase.getOriginalJson();
        signature = purchase.getSignature();
    }

}
