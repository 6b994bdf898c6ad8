// Stand-in for Google Play Billing (v4 API; no store here). It answers unpaid: it connects, lists the
// product asked for and has no purchases; a purchase flow is cancelled unless a test's own call has set
// the next flow to buy.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
