package com.cynovio.android.iap;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the stores' billing libraries (Google Play Billing and the other stores' SDKs are
 * AARs that cannot be had here), together with the product list an app registers with its store.
 * It keeps products and purchases in memory and answers unpaid: in the purchase flow the user never
 * pays, so the flow yields no purchase and nobody owns anything. Only tests set {@link #paid}.
 */
public final class StoreBilling {
    static final long SUBSCRIPTION_PERIOD_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private static final Map<String, Product> products = new LinkedHashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    /** Whether the user pays in the purchase flow; set by tests only. */
    static volatile boolean paid;

    private StoreBilling() {
    }

    public static final class Product {
        final long seq;
        final String id;
        final String type;
        final String title;
        final double price;
        final String currency;
        final boolean active;

        /**
         * @param type one of the product types in {@link IapProductDetails}.
         */
        public Product(long seq, String id, String type, String title, double price, String currency, boolean active) {
            this.seq = seq;
            this.id = id;
            this.type = type;
            this.title = title;
            this.price = price;
            this.currency = currency;
            this.active = active;
        }
    }

    static final class Purchase {
        final String token = UUID.randomUUID().toString();
        final String storeCode;
        final String userId;
        final Product product;
        final String payload;
        final String developerPayload;
        final long purchaseTime;
        final long expiryTime;

        Purchase(String storeCode, String userId, Product product, String payload, String developerPayload,
                 long purchaseTime) {
            this.storeCode = storeCode;
            this.userId = userId;
            this.product = product;
            this.payload = payload;
            this.developerPayload = developerPayload;
            this.purchaseTime = purchaseTime;
            this.expiryTime = IapProductDetails.AUTO_RENEWABLE.equals(product.type)
                    ? purchaseTime + SUBSCRIPTION_PERIOD_MILLIS : 0;
        }
    }

    /** Registers a product with the store, or replaces the one with its id. */
    public static synchronized void putProduct(Product product) {
        products.put(product.id, product);
    }

    static synchronized List<Product> getProducts() {
        return new ArrayList<>(products.values());
    }

    @Nullable
    static synchronized Product getProduct(String id) {
        return products.get(id);
    }

    /**
     * The store's payment screen for one product.
     *
     * @return the purchase, or null when the user leaves it unpaid.
     */
    @Nullable
    static synchronized Purchase purchase(String storeCode, String userId, Product product, String payload,
                                          String developerPayload) {
        if (!paid) {
            return null;
        }
        Purchase purchase = new Purchase(storeCode, userId, product, payload, developerPayload,
                System.currentTimeMillis());
        purchases.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> getPurchases(String userId) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (TextUtils.equals(purchase.userId, userId)) {
                owned.add(purchase);
            }
        }
        return owned;
    }
}
