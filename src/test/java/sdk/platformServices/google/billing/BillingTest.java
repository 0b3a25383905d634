/*
 * Robolectric tests of the Google Play billing bridge, judged by the native callbacks it records
 * and the log lines it writes. Tests drive the static AndroidGooglePlayBilling calls, or its inner
 * MultiCallback by reflection, and then billingCalls lets queued main-thread and GL-thread work
 * run before reading. Each call line holds the callback name, the response code, the debug message
 * and a payload, which is null when there is none.
 */
package sdk.platformServices.google.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalnodor.AppTestBase;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.stream.Collectors;

import sdk.platformServices.google.billing.util.BillingPurchase;

public class BillingTest extends AppTestBase {

    /**
     * Idles the main looper and drains the GL thread first, so answers posted to either thread are
     * recorded; only calls starting with native_on are kept.
     */
    private List<String> billingCalls() {
        shadowOf(Looper.getMainLooper()).idle();
        drainGLThread();
        return nativeCalls().stream().filter(c -> c.startsWith("native_on")).collect(Collectors.toList());
    }

    /**
     * The debug message is "m" plus the code, so result(6) carries "m6" into the recorded call
     * line.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("m" + code).build();
    }

    @Test
    public void purchaseWithoutAStoreEndsUnavailableInNative() {
        AndroidGooglePlayBilling.start("key");
        assertEquals(0, AndroidGooglePlayBilling.isSupported());
        AndroidGooglePlayBilling.requestPurchase("gold");
        AndroidGooglePlayBilling.requestProductInformation(new String[]{"gold", "silver"});
        // Without a store, each request is expected to end in code -1 (SERVICE_DISCONNECTED) with
        // a null payload: two purchase callbacks, then the product-list one.
        List<String> calls = billingCalls();
        assertEquals(3, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches("native_onPurchaseCallback -1 .* null"));
        assertTrue(calls.get(1), calls.get(1).matches("native_onPurchaseCallback -1 .* null"));
        assertTrue(calls.get(2), calls.get(2).matches("native_onProductListCallback -1 .* null"));
        AndroidGooglePlayBilling.stop();
        assertEquals(1, AndroidGooglePlayBilling.isSupported());
    }

    @Test
    public void restoreAskedBeforeStartRunsOnceSetUp() {
        AndroidGooglePlayBilling.stop();
        // Clearing the static instance makes restoreTransactions run with no billing object; the
        // log check below shows the restore still runs once start has set one up.
        ReflectionHelpers.setStaticField(AndroidGooglePlayBilling.class, "instance", null);
        AndroidGooglePlayBilling.restoreTransactions();
        AndroidGooglePlayBilling.start("key");
        AndroidGooglePlayBilling.consumeItem("token");
        // Restore and consume answers reach no native callback, only GooglePlayBilling log lines
        // with code -1.
        assertEquals(List.of(), billingCalls());
        List<String> logs = ShadowLog.getLogsForTag("GooglePlayBilling").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.startsWith("onQueryPurchasesResponse(-1")));
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.startsWith("onConsumeResponse(-1")));
    }

    @Test
    public void multiCallbackWaitsForAllAndAnOkAnswerWins() throws Exception {
        // MultiCallback is an inner class, so its constructor takes the enclosing
        // AndroidGooglePlayBillingV4 as its only argument.
        Constructor<?> make = Class.forName(AndroidGooglePlayBillingV4.class.getName() + "$MultiCallback")
                .getDeclaredConstructor(AndroidGooglePlayBillingV4.class);
        make.setAccessible(true);
        Object multi = make.newInstance(new AndroidGooglePlayBillingV4());
        SkuDetailsResponseListener inApp = ReflectionHelpers.callInstanceMethod(multi, "createCallback",
                ReflectionHelpers.ClassParameter.from(Object.class, BillingClient.SkuType.INAPP));
        SkuDetailsResponseListener subs = ReflectionHelpers.callInstanceMethod(multi, "createCallback",
                ReflectionHelpers.ClassParameter.from(Object.class, BillingClient.SkuType.SUBS));
        // A third listener whose type is not a SKU type still counts as an answer to wait for.
        SkuDetailsResponseListener other = ReflectionHelpers.callInstanceMethod(multi, "createCallback",
                ReflectionHelpers.ClassParameter.from(Object.class, "other"));
        inApp.onSkuDetailsResponse(result(0), List.of(sku("gold", "Gold", "$1.99")));
        subs.onSkuDetailsResponse(result(6), null);
        // With two of three answers in, one of them code 6 (ERROR), nothing has been sent yet.
        assertEquals(List.of(), billingCalls());
        other.onSkuDetailsResponse(result(0), List.of(sku("club", "Club", "$4.99")));
        List<String> calls = billingCalls();
        assertEquals(1, calls.size());
        // One merged call: the code and message come from the OK answers despite the ERROR, with a
        // count of 2 and id:title:price per item; the regex accepts either order, because the test
        // does not fix the merge order.
        assertTrue(calls.get(0), calls.get(0).matches("native_onProductListCallback 0 m0 2 (gold:Gold:\\$1.99 club:Club:\\$4.99|club:Club:\\$4.99 gold:Gold:\\$1.99)"));
    }

    private static SkuDetails sku(String id, String title, String price) throws JSONException {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + title + "\",\"price\":\"" + price + "\"}");
    }

    @Test
    public void purchaseReachesNativeAsBillingPurchase() throws JSONException {
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.jalnodor.dwarfs\",\"productId\":\"gold\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\"}", "sig");
        // Field names change: orderId becomes orderID, packageName becomes packageID and
        // purchaseToken becomes receipt; the JSON and the signature are kept whole.
        BillingPurchase mapped = new BillingPurchase(purchase);
        assertEquals("GPA.1", mapped.orderID);
        assertEquals("com.jalnodor.dwarfs", mapped.packageID);
        assertEquals("gold", mapped.productId);
        assertEquals(Purchase.PurchaseState.PURCHASED, mapped.state);
        assertEquals("tok", mapped.receipt);
        assertEquals(purchase.getOriginalJson(), mapped.raw);
        assertEquals("sig", mapped.signature);
        AndroidGooglePlayBilling.onPurchaseCallback(result(0), List.of(purchase));
        // Code 1 (USER_CANCELED) sends null as the payload, even though the list holds a purchase.
        AndroidGooglePlayBilling.onPurchaseCallback(result(1), List.of(purchase));
        assertEquals(List.of("native_onPurchaseCallback 0 m0 gold", "native_onPurchaseCallback 1 m1 null"), billingCalls());
    }
}
