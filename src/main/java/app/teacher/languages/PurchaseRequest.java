package app.teacher.languages;

/**
 * One purchase check handed to AccountManager.verifyPurchase: the purchase generation, its start
 * time, the monetization that waits for the answer and the receipt token ("" for a status read).
 */
public final class PurchaseRequest {
    public final int code;
    public final long startedAt;
    public final PlayMonetization monetization;
    public final String productId;

    public PurchaseRequest(int code, long startedAt, PlayMonetization monetization, String productId) {
        this.code = code;
        this.startedAt = startedAt;
        this.monetization = monetization;
        this.productId = productId;
    }
}
