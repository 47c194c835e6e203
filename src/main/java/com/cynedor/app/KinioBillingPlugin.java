/*
 * Connects a Capacitor web layer to Google Play Billing and Play Integrity. It lists a fixed set
 * of subscription and one-time offers, reports owned purchases, launches purchase or plan-change
 * flows and builds integrity-backed purchase proofs. Every billing call goes through connected(),
 * which runs work on the UI thread once the client is ready and queues callers during a connection
 * attempt. offers() fills the shared offers map, and purchase() looks an entry up, re-queries it
 * and compares it before launching a flow, so offers() must run first. The buying field allows one
 * purchase at a time and is resolved by onPurchasesUpdated, while a main-thread handler applies
 * timeouts so each call resolves once.
 */
package com.cynedor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Also acts as the billing client's purchase listener, so results of any launched flow arrive in
 * onPurchasesUpdated.
 */
@CapacitorPlugin(name = "KinioBilling")
public class KinioBillingPlugin extends Plugin implements PurchasesUpdatedListener {
    /**
     * The only subscription product id that this class queries, lists, verifies or replaces.
     */
    private static final String SUB = "kinio_premium";
    /**
     * The only one-time product id handled; a purchase of it is blocked by an auto-renewing SUB
     * purchase or by stored lifetime access.
     */
    private static final String LIFE = "kinio_premium_local_lifetime";
    /**
     * Last validated two-letter billing country, or empty. quote() stamps it into every item, so
     * it must be set before queryOffers builds quotes.
     */
    private String billingCountry = "";
    private BillingClient client;
    private KinioPaidAccess paid;
    /**
     * The purchase call in flight. While it is non-null, offers() and purchase() answer "busy". It
     * is cleared by its timeout, by any failing step, by onPurchasesUpdated or on destroy.
     */
    private PluginCall buying;
    /**
     * Actions parked by connected() while a connection attempt runs. They are only read or changed
     * on the UI thread.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * True while a startConnection attempt is outstanding, so later callers only queue and do not
     * start a second attempt.
     */
    private boolean connecting;
    /**
     * Bound to the main looper, so every timeout runs on the UI thread, the same thread as the
     * queue and the buying checks.
     */
    private final Handler timeouts = new Handler(Looper.getMainLooper());
    /**
     * Maps ids such as "subs:monthly" to the product details, offer token and quote shown to the
     * web side. offers() clears and refills it, and purchase() removes an entry and relies on a
     * fresh query to add it back.
     */
    private final Map<String, Offer> offers = new ConcurrentHashMap<>();
    /**
     * Cached integrity token provider, reused across proofs. It is reset to null after a failed
     * token request, so the next proof prepares a new one.
     */
    private StandardIntegrityManager.StandardIntegrityTokenProvider integrityProvider;

    @Override
    public void load() {
        // Pending one-time purchases are enabled, so queried purchases can be in a non-purchased
        // state, which queryOwned reports as "pending".
        paid = new KinioPaidAccess(getContext());
        client = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    }

    @PluginMethod
    public void paidStatus(PluginCall call) {
        // Passes the stored access status from paid straight through, without contacting billing.
        call.resolve(paid.status());
    }

    @PluginMethod
    public void acceptEntitlement(PluginCall call) {
        try {
            // A missing argument is passed as an empty string. Any exception resolves with status
            // "rejected" instead of rejecting the call, so the web side always gets a resolved
            // result.
            boolean stored = paid.accept(call.getString("entitlement", ""));
            JSObject out = paid.status();
            out.put("stored", stored);
            // "stored" is the return value of accept, while "accepted" comes from
            // paid.wasAccepted(); both are reported because they are read separately.
            out.put("accepted", paid.wasAccepted());
            call.resolve(out);
        } catch (Exception e) {
            result(call, "rejected");
        }
    }

    @PluginMethod
    public void setSubscriptionEntitlement(PluginCall call) {
        try {
            // Same flow as acceptEntitlement, but it goes through the subscription-specific
            // acceptor of paid.
            boolean stored = paid.acceptSubscription(call.getString("entitlement", ""));
            JSObject out = paid.status();
            out.put("stored", stored);
            out.put("accepted", paid.wasAccepted());
            call.resolve(out);
        } catch (Exception e) {
            result(call, "rejected");
        }
    }

    @PluginMethod
    public void clearSubscriptionEntitlement(PluginCall call) {
        // "stored" here carries whether the subscription entitlement was cleared, not whether
        // anything was saved.
        boolean cleared = paid.clearSubscription();
        JSObject out = paid.status();
        out.put("stored", cleared);
        call.resolve(out);
    }

    @PluginMethod
    public void clearPaidAccess(PluginCall call) {
        // Clears all paid access kept by paid; the result carries the fresh status plus the clear
        // outcome.
        boolean cleared = paid.clear();
        JSObject out = paid.status();
        out.put("stored", cleared);
        call.resolve(out);
    }

    @PluginMethod
    public void verificationProof(PluginCall call) {
        // Without a configured paid store no proof can be built, so billing is never touched in
        // that case.
        if (!paid.configured()) {
            result(call, "unconfigured");
            return;
        }
        String productId = call.getString("productId", "");
        String token = call.getString("purchaseToken", "");
        // The "checkout" product with no token skips the purchase lookup and asks for a proof
        // directly.
        if ("checkout".equals(productId) && token.isEmpty()) {
            requestProof(call, productId, token);
            return;
        }
        // Any product other than SUB or LIFE is refused before connecting to billing.
        if (!SUB.equals(productId) && !LIFE.equals(productId)) {
            result(call, "rejected");
            return;
        }
        // The query type follows the product: SUBS for SUB and INAPP for LIFE, so the token is
        // only searched among purchases of the matching kind.
        connected(call, () -> client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(SUB.equals(productId) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                .build(),
            (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        // A match needs all three: purchased state, the requested product and the
                        // exact token. Pending purchases or other tokens fall through to
                        // "rejected".
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                            purchase.getProducts().contains(productId) &&
                            purchase.getPurchaseToken().equals(token)) {
                            requestProof(call, productId, token);
                            return;
                        }
                    }
                }
                // Also reached when the query response is not OK, so billing errors look the same
                // as an unknown token.
                result(call, "rejected");
            }
        ));
    }

    /**
     * The outcome is "ok" with a proof, "unavailable" for a timeout or integrity failure, or
     * "rejected" when building the proof throws. The finished flag makes sure only the first of
     * these resolves the call.
     */
    private void requestProof(PluginCall call, String productId, String token) {
        // A one-element array so the lambdas can flip the shared flag. Each path checks it and
        // sets it before resolving.
        final boolean[] finished = new boolean[]{false};
        final Runnable timeout = () -> {
            if (!finished[0]) {
                finished[0] = true;
                result(call, "unavailable");
            }
        };
        // 70 000 ms, so 70 s covers provider preparation and the token request together.
        timeouts.postDelayed(timeout, 70000);
        final Runnable request = () -> {
            try {
                // paid.proof supplies the proof object, including the requestHash that the
                // integrity token is bound to. On success that hash is removed and replaced by
                // integrityToken and status "ok".
                JSObject proof = paid.proof(call.getString("readiness", ""), productId, token);
                integrityProvider.request(
                    StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(proof.getString("requestHash"))
                        .build()
                ).addOnSuccessListener(integrity -> {
                    if (finished[0]) return;
                    finished[0] = true;
                    timeouts.removeCallbacks(timeout);
                    proof.remove("requestHash");
                    proof.put("integrityToken", integrity.token());
                    proof.put("status", "ok");
                    call.resolve(proof);
                }).addOnFailureListener(ignored -> {
                    if (!finished[0]) {
                        finished[0] = true;
                        timeouts.removeCallbacks(timeout);
                        // Drops the cached provider so the next proof prepares a new one instead
                        // of reusing one that just failed.
                        integrityProvider = null;
                        result(call, "unavailable");
                    }
                });
            } catch (Exception e) {
                // Exceptions from building the proof or the request are reported as "rejected",
                // unlike integrity failures, which give "unavailable".
                if (!finished[0]) {
                    finished[0] = true;
                    timeouts.removeCallbacks(timeout);
                    result(call, "rejected");
                }
            }
        };
        // A cached provider skips the prepare step, so only the token request remains.
        if (integrityProvider != null) {
            request.run();
            return;
        }
        IntegrityManagerFactory.createStandard(getContext())
            .prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                // Google Cloud project number placeholder
                .setCloudProjectNumber(0L)
                .build())
            .addOnSuccessListener(provider -> {
                // If the timeout already fired, the provider is neither cached nor used.
                if (finished[0]) return;
                integrityProvider = provider;
                request.run();
            })
            .addOnFailureListener(ignored -> {
                if (!finished[0]) {
                    finished[0] = true;
                    timeouts.removeCallbacks(timeout);
                    result(call, "unavailable");
                }
            });
    }

    /**
     * Non-data outcomes resolve with only a status string; no path here rejects a PluginCall.
     */
    private void result(PluginCall call, String status) {
        JSObject out = new JSObject();
        out.put("status", status);
        call.resolve(out);
    }

    /**
     * Runs action on the UI thread once the client is ready. Otherwise it queues the action,
     * starts one shared connection attempt and gives each waiter its own 15 s timeout that
     * resolves "unavailable".
     */
    private void connected(PluginCall call, Runnable action) {
        getActivity().runOnUiThread(() -> {
            if (client.isReady()) {
                action.run();
                return;
            }
            // Marks the waiter as not yet handled, so exactly one of the timeout or the queued
            // runnable acts on it.
            final boolean[] pending = new boolean[]{true};
            // Holder so the timeout can remove its own queued runnable from waiting.
            final Runnable[] self = new Runnable[]{null};
            final Runnable timeout = () -> {
                if (!pending[0]) return;
                pending[0] = false;
                waiting.remove(self[0]);
                // When the last waiter times out, connecting is cleared so a later call starts a
                // new connection attempt.
                if (waiting.isEmpty()) connecting = false;
                result(call, "unavailable");
            };
            self[0] = () -> {
                if (!pending[0]) return;
                pending[0] = false;
                timeouts.removeCallbacks(timeout);
                // Setup can finish without the client being ready; queued callers then get
                // "unavailable" rather than running against it.
                if (client.isReady()) action.run();
                else result(call, "unavailable");
            };
            waiting.add(self[0]);
            timeouts.postDelayed(timeout, 15000);
            // Only the first waiter starts a connection; others wait for the same setup callback.
            if (connecting) return;
            connecting = true;
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult ignored) {
                    // Moves back to the UI thread so waiting and connecting are only touched on
                    // one thread.
                    getActivity().runOnUiThread(() -> {
                        connecting = false;
                        // Copies the queue before clearing it, so a runnable that calls
                        // connected() again adds to a fresh queue.
                        List<Runnable> queued = new ArrayList<>(waiting);
                        waiting.clear();
                        for (Runnable next : queued) next.run();
                    });
                }
                @Override public void onBillingServiceDisconnected() {}
            });
        });
    }

    @PluginMethod
    public void offers(PluginCall call) {
        connected(call, () -> {
            // Refreshing during a purchase is refused, because purchase() depends on the map
            // entries it is checking.
            if (buying != null) {
                result(call, "busy");
                return;
            }
            // Clearing makes offers that Play stops returning disappear, so purchasing a stale id
            // gives "offer_changed".
            offers.clear();
            JSArray out = new JSArray();
            QueryProductDetailsParams.Product subscription =
                QueryProductDetailsParams.Product.newBuilder().setProductId(SUB).setProductType(BillingClient.ProductType.SUBS).build();
            QueryProductDetailsParams.Product lifetime =
                QueryProductDetailsParams.Product.newBuilder().setProductId(LIFE).setProductType(BillingClient.ProductType.INAPP).build();
            queryCountry(country -> {
                // Set before either query so every quote carries the same country as the response.
                billingCountry = country;
            queryOffers(subscription, out, () -> queryOffers(lifetime, out, () -> {
                JSObject response = new JSObject();
                response.put("status", out.length() > 0 ? "ok" : "unavailable");
                response.put("country", country);
                response.put("offers", out);
                call.resolve(response);
            }));
            });
        });
    }

    private void queryCountry(CountryResult callback) {
        // Keeps the country only for an OK response with a config and a code of exactly two
        // capital letters; "BR" passes, while "br" or "BRA" become "".
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (result, config) -> {
            String country = result.getResponseCode() == BillingClient.BillingResponseCode.OK && config != null ? config.getCountryCode() : "";
            callback.done(country != null && country.matches("[A-Z]{2}") ? country : "");
        });
    }

    /**
     * Adds every accepted offer of one product to out and to the offers map. done always runs,
     * even when the response is not OK, so the caller's chain continues.
     */
    private void queryOffers(QueryProductDetailsParams.Product product, JSArray out, Runnable done) {
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
            (result, details) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails productDetails : details.getProductDetailsList()) {
                        if (SUB.equals(productDetails.getProductId())) {
                            if (productDetails.getSubscriptionOfferDetails() != null) {
                                for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                                    String basePlanId = offer.getBasePlanId();
                                    List<String> basePlans = Arrays.asList("monthly", "yearly", "yearly-launch", "yearly-welcome", "yearly-seasonal", "yearly-christmas");
                                    // Only the listed base plans are offered; any other plan id is
                                    // skipped.
                                    if (!basePlans.contains(basePlanId)) continue;
                                    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                                    // Only plain base-plan offers with a single pricing phase
                                    // pass, so offers with an offer id, such as trials or intro
                                    // phases, never appear.
                                    if (offer.getOfferId() != null || phases.size() != 1) continue;
                                    ProductDetails.PricingPhase phase = phases.get(0);
                                    List<String> allowedPeriods = Arrays.asList("P1M", "P1Y");
                                    // The one phase must renew indefinitely at a positive price,
                                    // monthly or yearly.
                                    if (allowedPeriods.contains(phase.getBillingPeriod()) &&
                                        phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING &&
                                        phase.getPriceAmountMicros() > 0) {
                                        String promotion = promotion(offer.getOfferTags());
                                        // Each promotional yearly plan must carry its own tag, and
                                        // "monthly" and "yearly" must carry none of the known
                                        // tags. For example, "yearly-launch" with the launch tag
                                        // passes, while "yearly" with any known tag is skipped.
                                        String expectedPromotion = basePlanId.equals("yearly-launch") ? "kinio-launch" :
                                            basePlanId.equals("yearly-welcome") ? "kinio-welcome" :
                                            basePlanId.equals("yearly-seasonal") ? "kinio-seasonal" :
                                            basePlanId.equals("yearly-christmas") ? "kinio-christmas" : "";
                                        if (!expectedPromotion.equals(promotion)) continue;
                                        // "monthly" must bill P1M and every yearly plan P1Y, so a
                                        // plan with the wrong period is dropped.
                                        String expectedPeriod = basePlanId.equals("monthly") ? "P1M" : "P1Y";
                                        if (!expectedPeriod.equals(phase.getBillingPeriod())) {
                                            continue;
                                        }
                                        // Since offerId is always null here, ids take the form
                                        // "subs:yearly".
                                        String id = "subs:" + offer.getBasePlanId() + (offer.getOfferId() == null ? "" : ":" + offer.getOfferId());
                                        JSObject item = quote(id, "subscription", phase.getBillingPeriod(), phase.getFormattedPrice(), phase.getPriceCurrencyCode(), phase.getPriceAmountMicros());
                                        item.put("productId", SUB);
                                        item.put("basePlanId", basePlanId);
                                        if (!promotion.isEmpty()) {
                                            item.put("promotion", promotion);
                                        }
                                        // The renewal price equals the single phase price, and
                                        // purchase() compares it against the value echoed back by
                                        // the client.
                                        item.put("renewalFormattedPrice", phase.getFormattedPrice());
                                        item.put("renewalPriceMicros", phase.getPriceAmountMicros());
                                        // Keeps the details and offer token that launchBillingFlow
                                        // needs, keyed by the same id sent to the web side.
                                        offers.put(id, new Offer(productDetails, offer.getOfferToken(), item));
                                        out.put(item);
                                    }
                                }
                            }
                        } else if (LIFE.equals(productDetails.getProductId())) {
                            List<ProductDetails.OneTimePurchaseOfferDetails> lifetimeOffers = productDetails.getOneTimePurchaseOfferDetailsList();
                            // A LIFE product without one-time offer details adds nothing.
                            if (lifetimeOffers == null) continue;
                            for (ProductDetails.OneTimePurchaseOfferDetails offer : lifetimeOffers) {
                                // Rentals, preorders and offers at zero or a negative price are
                                // never listed.
                                if (offer.getRentalDetails() != null ||
                                    offer.getPreorderDetails() != null ||
                                    offer.getPriceAmountMicros() <= 0) continue;
                                String promotion = promotion(offer.getOfferTags());
                                // Offers with an offer id need a known promotion tag; the base
                                // purchase option without an offer id is kept without one.
                                if (offer.getOfferId() != null && promotion.isEmpty()) continue;
                                // Ids take the form "lifetime:" plus the purchase option id,
                                // followed by ":" and the offer id when there is one.
                                String id = "lifetime:" + offer.getPurchaseOptionId() + (offer.getOfferId() == null ? "" : ":" + offer.getOfferId());
                                JSObject item = quote(id, "one_time", "", offer.getFormattedPrice(), offer.getPriceCurrencyCode(), offer.getPriceAmountMicros());
                                item.put("productId", LIFE);
                                item.put("basePlanId", "");
                                if (offer.getOfferId() != null) {
                                    item.put("promotion", promotion);
                                    if (offer.getFullPriceMicros() != null) {
                                        item.put("fullPriceMicros", offer.getFullPriceMicros());
                                    }
                                }
                                // The validity window, when present, becomes part of the quote, so
                                // a changed window also makes purchase() answer "offer_changed".
                                if (offer.getValidTimeWindow() != null) {
                                    item.put("validFrom", offer.getValidTimeWindow().getStartTimeMillis());
                                    item.put("validUntil", offer.getValidTimeWindow().getEndTimeMillis());
                                }
                                offers.put(id, new Offer(productDetails, offer.getOfferToken(), item));
                                out.put(item);
                            }
                        }
                    }
                }
                done.run();
            }
        );
    }

    /**
     * Returns the first known tag in a fixed order, or "" if none is present; a list holding both
     * the welcome and launch tags yields the welcome tag.
     */
    private String promotion(List<String> tags) {
        for (String tag : Arrays.asList("kinio-welcome", "kinio-christmas", "kinio-seasonal", "kinio-launch")) {
            if (tags.contains(tag)) return tag;
        }
        return "";
    }

    /**
     * Builds the common quote fields. The country is read from billingCountry at call time, which
     * is why callers set it first.
     */
    private JSObject quote(String id, String model, String period, String formattedPrice, String currency, long priceMicros) {
        JSObject item = new JSObject();
        item.put("id", id);
        item.put("model", model);
        item.put("period", period);
        item.put("formattedPrice", formattedPrice);
        item.put("currency", currency);
        item.put("priceMicros", priceMicros);
        item.put("country", billingCountry);
        return item;
    }

    @PluginMethod
    public void purchases(PluginCall call) {
        // Queries SUBS and then INAPP into the same array. If either fails, the whole call
        // resolves "unavailable" and the partial list is dropped.
        connected(call, () -> {
            JSArray out = new JSArray();
            queryOwned(BillingClient.ProductType.SUBS, out, subscriptions -> {
                if (!subscriptions) {
                    result(call, "unavailable");
                    return;
                }
            queryOwned(BillingClient.ProductType.INAPP, out, inapp -> {
                if (!inapp) {
                    result(call, "unavailable");
                    return;
                }
                JSObject response = new JSObject();
                response.put("status", "ok");
                response.put("purchases", out);
                call.resolve(response);
            });
            });
        });
    }

    /**
     * Appends one item per SUB or LIFE product on each purchase and ignores other products.
     * callback receives false only for a non-OK response.
     */
    private void queryOwned(String type, JSArray out, OwnedResult callback) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                callback.done(false);
                return;
            }
            for (Purchase purchase : purchases) {
                for (String product : purchase.getProducts()) {
                    if (!SUB.equals(product) && !LIFE.equals(product)) continue;
                    JSObject item = new JSObject();
                    item.put("productId", product);
                    item.put("token", purchase.getPurchaseToken());
                    // Every state other than purchased, including an unspecified one, is reported
                    // as "pending".
                    item.put("state", purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "purchased" : "pending");
                    if (SUB.equals(product)) item.put("autoRenewing", purchase.isAutoRenewing());
                    out.put(item);
                }
            }
            callback.done(true);
        });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        connected(call, () -> {
            if (buying != null) {
                result(call, "busy");
                return;
            }
            String id = call.getString("offerId", "");
            Offer offer = offers.get(id);
            if (offer == null) {
                result(call, "offer_changed");
                return;
            }
            // The client must echo the country, price, currency and renewal price it was shown.
            // The different defaults, -1 and -2, mean a missing priceMicros never matches, while a
            // missing renewal price matches offers that have none.
            if (!call.getString("country", "").equals(offer.quote.optString("country", "")) ||
                call.getLong("priceMicros", -1L) != offer.quote.optLong("priceMicros", -2L) ||
                !call.getString("currency", "").equals(offer.quote.optString("currency")) ||
                call.getLong("renewalPriceMicros", 0L) != offer.quote.optLong("renewalPriceMicros", 0L)) {
                result(call, "offer_changed");
                return;
            }
            // buying is claimed before any async step, so a second purchase or offers() call now
            // gets "busy".
            buying = call;
            Runnable timeout = () -> {
                if (buying == call) {
                    buying = null;
                    result(call, "unavailable");
                }
            };
            // 15 s limit for the checks before launch; it is removed just before
            // launchBillingFlow, so the flow itself has no timeout.
            timeouts.postDelayed(timeout, 15000);
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(offer.product.getProductId())
                    .setProductType(offer.product.getProductType())
                    .build();
            // Removing the entry makes the re-query the only way it comes back. If Play no longer
            // returns the offer, fresh is null and the result is "offer_changed".
            offers.remove(id);
            queryCountry(country -> {
                // A timed-out or replaced purchase stops here instead of acting on a stale call.
                if (buying != call) return;
                if (!country.equals(offer.quote.optString("country", ""))) {
                    timeouts.removeCallbacks(timeout);
                    buying = null;
                    result(call, "offer_changed");
                    return;
                }
                // Re-stamps the same country so the fresh quote can match the old one field for
                // field.
                billingCountry = country;
            queryOffers(product, new JSArray(), () -> getActivity().runOnUiThread(() -> {
                if (buying != call) return;
                Offer fresh = offers.get(id);
                // Compares the whole quote as JSON text, so any change in price, promotion,
                // validity window or country means "offer_changed".
                if (fresh == null || !offer.quote.toString().equals(fresh.quote.toString())) {
                    timeouts.removeCallbacks(timeout);
                    buying = null;
                    result(call, "offer_changed");
                    return;
                }
            // Always checks subscriptions, even for LIFE, because a lifetime buy is refused while
            // a subscription auto-renews.
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> getActivity().runOnUiThread(() -> {
                    if (buying != call) return;
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        timeouts.removeCallbacks(timeout);
                        buying = null;
                        result(call, "unavailable");
                        return;
                    }
                    Purchase current = null;
                    for (Purchase purchase : purchases) {
                        if (purchase.getProducts().contains(SUB)) {
                            // More than one SUB purchase is treated as "unavailable" rather than
                            // guessing which one to replace.
                            if (current != null) {
                                timeouts.removeCallbacks(timeout);
                                buying = null;
                                result(call, "unavailable");
                                return;
                            }
                            current = purchase;
                        }
                    }
                    String fate = transition(
                        current,
                        paid.subscriptionReceipt(),
                        Boolean.TRUE.equals(call.getBoolean("replaceSubscription", false)),
                        call.getString("expectedBasePlanId", ""),
                        fresh.quote.optString("basePlanId"),
                        LIFE.equals(fresh.product.getProductId()),
                        paid.hasLifetime()
                    );
                    if (!"ok".equals(fate)) {
                        timeouts.removeCallbacks(timeout);
                        buying = null;
                        result(call, fate);
                        return;
                    }
                    // LIFE purchases never pass current, so only subscription changes carry
                    // replacement parameters.
                    BillingFlowParams params = flowParams(
                        fresh.product,
                        fresh.token,
                        LIFE.equals(fresh.product.getProductId()) ? null : current
                    );
                    timeouts.removeCallbacks(timeout);
                    BillingResult launch = client.launchBillingFlow(getActivity(), params);
                    // A failed launch is resolved at once, with an already-owned item treated as
                    // "ok". A successful launch leaves buying set for onPurchasesUpdated.
                    if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        buying = null;
                        result(call, launch.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ? "ok" : launch.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ? "cancelled" : "unavailable");
                    }
                }));
            }));
            });
        });
    }

    /**
     * Decides the purchase outcome in fixed order: pending, then the lifetime rules, then the
     * subscription replacement rules. For example, a purchased auto-renewing SUB with a LIFE
     * target and no stored lifetime gives "require_cancel". A replacement from "monthly" to
     * "yearly" with a matching receipt and token hash gives "ok", and "monthly" to "monthly" gives
     * "already_current".
     */
    static String transition(Purchase current, JSONObject receipt, boolean replace, String expectedBasePlan,
        String targetBasePlan, boolean lifetime, boolean paidLifetime) {
        // A non-purchased current subscription blocks every purchase, including LIFE.
        if (current != null &&
            current.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return "pending";
        if (lifetime) {
            if (paidLifetime) return "already_current";
            return current != null && current.isAutoRenewing() ? "require_cancel" : "ok";
        }
        if (paidLifetime) return "already_current";
        // Asking to replace when there is no current subscription means the client's view is
        // stale.
        if (current == null) return replace ? "offer_changed" : "ok";
        if (!replace) return "subscription_exists";
        // The client's expected plan must be known and equal the stored receipt's plan, and the
        // target must be known, before a switch is allowed.
        if (receipt == null || !KinioPaidAccess.knownBasePlan(expectedBasePlan) ||
            !expectedBasePlan.equals(receipt.optString("basePlanId")) ||
            !KinioPaidAccess.knownBasePlan(targetBasePlan)) return "offer_changed";
        try {
            // The current token's UTF-8 hash must equal the receipt's purchaseHash, so the receipt
            // describes this exact subscription; a hashing exception gives "unavailable".
            if (!KinioPaidAccess.hash(current.getPurchaseToken().getBytes(StandardCharsets.UTF_8))
                .equals(receipt.optString("purchaseHash"))) return "offer_changed";
        } catch (Exception ignored) {
            return "unavailable";
        }
        return expectedBasePlan.equals(targetBasePlan) ? "already_current" : "ok";
    }

    /**
     * Builds single-item flow params. The offer token is attached only when it is non-empty. A
     * current purchase adds replacement parameters that name SUB and its token, with the fixed
     * replacement mode.
     */
    static BillingFlowParams flowParams(ProductDetails product, String token, Purchase current) {
        BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product);
        if (token != null && !token.isEmpty()) item.setOfferToken(token);
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        if (current != null) {
            item.setSubscriptionProductReplacementParams(
                BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                    .setOldProductId(SUB)
                    .setReplacementMode(3)
                    .build()
            );
            builder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(current.getPurchaseToken())
                    .build()
            );
        }
        return builder.setProductDetailsParamsList(Collections.singletonList(item.build())).build();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // OK and already-owned both count as "ok", user cancellation as "cancelled" and everything
        // else as "unavailable"; the purchase list itself is not read here.
        String status = result.getResponseCode() == BillingClient.BillingResponseCode.OK ||
            result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ? "ok" : result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ? "cancelled" : "unavailable";
        // Resolves the waiting purchase call, if any, and clears buying. The event is broadcast
        // even when no call was waiting.
        PluginCall call = buying;
        buying = null;
        if (call != null) result(call, status);
        JSObject event = new JSObject();
        event.put("status", status);
        notifyListeners("purchaseUpdated", event);
    }

    @PluginMethod
    public void manage(PluginCall call) {
        // Opens the store's subscription page for SUB and this package through a view intent. "ok"
        // means only that the activity started.
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/account/subscriptions?sku=" + SUB + "&package=" + getContext().getPackageName()
                )));
                result(call, "ok");
            } catch (Exception e) {
                result(call, "unavailable");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Cancels every pending timeout, resolves any in-flight purchase as "unavailable" and ends
        // the billing connection before normal teardown.
        timeouts.removeCallbacksAndMessages(null);
        if (buying != null) {
            result(buying, "unavailable");
            buying = null;
        }
        if (client != null) client.endConnection();
        super.handleOnDestroy();
    }

    /**
     * Single-method callbacks that let async queries be chained in sequence.
     */
    private interface OwnedResult { void done(boolean ok); }
    private interface CountryResult { void done(String country); }

    /**
     * Pairs the product details and offer token needed to launch a flow with the quote sent to the
     * web side, which purchase() later compares.
     */
    private static final class Offer {
        ProductDetails product;
        String token;
        JSObject quote;
        Offer(ProductDetails product, String token, JSObject quote) {
            this.product = product;
            this.token = token;
            this.quote = quote;
        }
    }
}
