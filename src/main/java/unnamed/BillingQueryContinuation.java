/*
 * Holds the locals of BillingQueries.queryProducts between suspension points, and label records
 * the point to resume at. invokeSuspend calls queryProducts again with null and false arguments,
 * so on resumption that function reads its real inputs back from these fields.
 */
package unnamed;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class BillingQueryContinuation extends ContinuationImpl {
    public BillingClient billingClient;
    public BillingState state;
    public List pendingProducts;
    public List fetchedDetails;
    public boolean isSubscription;
    public Object result;
    public int label;

    public BillingQueryContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) throws SuspendException {
        this.result = result;
        // Flag the resumed state before re-entering the suspend function
        this.label |= Integer.MIN_VALUE;
        return BillingQueries.queryProducts(null, null, false, this);
    }
}
