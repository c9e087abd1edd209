/*
 * Tests that a billing product query, called from Java as a Kotlin suspend function, suspends
 * until the billing client answers. It then resumes its caller with the product details list. A
 * fake BillingClient keeps the listener passed to queryProductDetailsAsync so the test can answer
 * later. A hand-made Continuation records each value it is resumed with.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.android.billingclient.api.*;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingQueryContinuationTest {

    /** The billing store (a host): keeps the query's listener so the test answers later. */
    static final class FakeBillingClient extends BillingClient {
        /**
         * Set on each product query; the test calls it to deliver the response.
         */
        ProductDetailsResponseListener listener;

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
            listener = l;
        }

        /**
         * Reports a connected, ready client; the other overrides return null or do nothing, since
         * the test uses only the product query.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public boolean isReady() { return true; }
        @Override public BillingResult isFeatureSupported(String f) { return null; }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { return null; }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        @Override public void endConnection() { }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
        @Override public void startConnection(BillingClientStateListener l) { }
    }

    @Test
    public void querySuspendsThenResumesTheCallerWithTheDetailsList() {
        FakeBillingClient client = new FakeBillingClient();
        List<Object> resumed = new ArrayList<>();
        // Stands for the suspended caller. Each resumeWith value is appended to resumed, so the
        // list shows how often the caller was resumed and with what.
        Continuation<Object> caller = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                // The empty context has no interceptor, so the test expects the resumption to run
                // directly on the thread that answers and can check right after the answer.
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                resumed.add(result);
            }
        };

        // Seen from Java, a suspend function takes the continuation as its last parameter and
        // returns COROUTINE_SUSPENDED while it waits; here it waits on the stored listener.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(),
                BillingQueries.queryProducts(client, new BillingState(List.of("coins")), false, caller));
        // Nothing is resumed before the client answers.
        assertEquals(List.of(), resumed);

        List<ProductDetails> details = new ArrayList<>();
        // The answer is an OK result with an empty list.
        client.listener.onProductDetailsResponse(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), details);

        assertEquals(1, resumed.size());
        // The caller is resumed once, and the successful result arrives as the list instance
        // itself.
        assertSame(details, resumed.get(0));
    }
}
