// Stand-in for Google Play Billing (v4 API; no store here). It answers unpaid: it connects, lists the
// product asked for and has no purchases; a purchase flow is cancelled unless a test's own call has set
// the next flow to buy.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
