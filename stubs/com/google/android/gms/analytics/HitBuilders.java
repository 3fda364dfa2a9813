// Stand-in for Play Services' analytics HitBuilders: build a hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        protected final Map<String, String> map = new HashMap<>();

        @SuppressWarnings("unchecked")
        protected T set(String key, Object value) {
            map.put(key, String.valueOf(value));
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            set("t", "event").set("ec", category).set("ea", action);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("t", "screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder(String category, String variable, long value) {
            set("t", "timing").set("utc", category).set("utv", variable).set("utt", value);
        }

        public TimingBuilder setLabel(String label) {
            return set("utl", label);
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            set("t", "transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            return set("ti", id);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("ta", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("tr", revenue);
        }

        public TransactionBuilder setTax(double tax) {
            return set("tt", tax);
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("ts", shipping);
        }

        public TransactionBuilder setCurrencyCode(String currency) {
            return set("cu", currency);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            set("t", "item");
        }

        public ItemBuilder setTransactionId(String id) {
            return set("ti", id);
        }

        public ItemBuilder setName(String name) {
            return set("in", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("ic", sku);
        }

        public ItemBuilder setCategory(String category) {
            return set("iv", category);
        }

        public ItemBuilder setPrice(double price) {
            return set("ip", price);
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("iq", quantity);
        }

        public ItemBuilder setCurrencyCode(String currency) {
            return set("cu", currency);
        }
    }
}
