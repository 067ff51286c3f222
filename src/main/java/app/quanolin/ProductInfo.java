package app.quanolin;

/**
 * A stored purchase state: whether a subscription was purchased, its product id and its expiry in
 * epoch milliseconds. Premium means purchased with the expiry still in the future.
 */
public class ProductInfo {
    private final boolean purchased;
    private final String productId;
    private final long expiryTime;

    public ProductInfo(boolean purchased, String productId, long expiryTime) {
        this.purchased = purchased;
        this.productId = productId;
        this.expiryTime = expiryTime;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getProductId() {
        return productId;
    }

    public long getExpiryTime() {
        return expiryTime;
    }
}
