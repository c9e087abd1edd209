package unnamed;

import java.util.List;

/** Stand-in for the billing store's query input: the product ids to look up. */
public final class BillingState {
    public final List<String> productIds;

    public BillingState(List<String> productIds) {
        this.productIds = productIds;
    }
}
