/*
 * Runs the billing product-details query as a resumable step function: the first call records its
 * arguments on a BillingQueryContinuation, starts the asynchronous query and returns the suspended
 * marker, and a later call with the resumed continuation returns the fetched details or throws the
 * failure.
 */
package unnamed;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * The app's own suspend body of the billing product query, written as a state machine
 * (BillingQueryContinuation holds its state); it calls the real billing library's client.
 */
public final class BillingQueries {
    private BillingQueries() {
    }

    public static Object queryProducts(BillingClient client, BillingState state, boolean isSubscription, Continuation completion) {
        BillingQueryContinuation c;
        // A continuation of this type whose label has the sign bit set marks a resumption;
        // clearing the bit gives back the step to continue at, and any other completion starts a
        // fresh run.
        if (completion instanceof BillingQueryContinuation
                && (((BillingQueryContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            c = (BillingQueryContinuation) completion;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new BillingQueryContinuation(completion);
        }
        switch (c.label) {
            case 0:
                c.billingClient = client;
                c.state = state;
                c.isSubscription = isSubscription;
                // The arguments are kept on the continuation so they are still there when the
                // second step runs.
                c.pendingProducts = state.productIds;
                c.label = 1;
                String type = isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String id : state.productIds) {
                    products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
                }
                // The callback resumes through the intercepted continuation, so resumption goes
                // through the coroutine's interceptor instead of running directly in the billing
                // callback.
                Continuation resumer = c.intercepted();
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                        (billingResult, details) -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                resumer.resumeWith(details);
                            } else {
                                // A non-OK response resumes with a failure whose message carries
                                // the response code and debug message, which step 1 rethrows.
                                resumer.resumeWith(ResultKt.createFailure(new IllegalStateException(
                                        "Product details query failed (" + billingResult.getResponseCode() + "): "
                                                + billingResult.getDebugMessage())));
                            }
                        });
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            case 1:
                // A stored failure is rethrown before the result is cast to the details list.
                ResultKt.throwOnFailure(c.result);
                c.fetchedDetails = (List) c.result;
                return c.fetchedDetails;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
