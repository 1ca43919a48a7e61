package com.cynovio.android.iap;

import androidx.annotation.NonNull;

/**
 * A product that the app sells through its store.
 */
public class IapProductDetails {
    /** Bought again and again; owned until used up. */
    public static final String CONSUMABLE = "CONSUMABLE";
    /** Bought once and owned for good. */
    public static final String NON_CONSUMABLE = "NON_CONSUMABLE";
    /** A subscription, owned until it expires. */
    public static final String AUTO_RENEWABLE = "AUTO_RENEWABLE";

    @NonNull
    private final StoreBilling.Product product;

    IapProductDetails(@NonNull StoreBilling.Product product) {
        this.product = product;
    }

    /** The product's number in the app's product list. */
    public long getProductSeq() {
        return product.seq;
    }

    public String getProductId() {
        return product.id;
    }

    public String getProductType() {
        return product.type;
    }

    public String getProductTitle() {
        return product.title;
    }

    public double getPrice() {
        return product.price;
    }

    public String getPriceCurrencyCode() {
        return product.currency;
    }

    /** Whether the product is on sale. */
    public boolean isActive() {
        return product.active;
    }
}
