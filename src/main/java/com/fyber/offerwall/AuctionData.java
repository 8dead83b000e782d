/*
 * Represents an auction answer as an abstract base with one subclass per answer kind, each
 * deciding in validate() whether it can be served. The base keeps price, tracking URLs, response
 * headers and creation time, and reads the ad's network, domain, creative and campaign from X-IA
 * headers. Expiry comes from the creation time and the optional session timeout, and clear() only
 * sets a flag that isCleared() reads.
 */
package com.fyber.offerwall;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * A parsed auction answer: what to serve ({@link AuctionAdType}: the mediation winner, a
 * programmatic network's ad or an exchange ad), its price and tracking URLs, and how long it may
 * be used (the X-IA-SESSION-TIMEOUT header, in seconds).
 */
public abstract class AuctionData implements Expirable {
    /**
     * Unknown and NotAvailable fix the type to UNKNOWN; Tmn, Dtx and Pmn take it from the caller,
     * so it need not match the subclass.
     */
    public enum AuctionAdType { PMN, TMN, DTX, UNKNOWN }

    /** Whether an answer can be used, and why not. */
    public static final class Validation {
        private final boolean valid;
        /**
         * Null for a valid answer; otherwise the reason passed to invalid().
         */
        private final String message;

        Validation(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        public boolean isValid() { return valid; }

        public String message() { return message; }
    }

    private final TrackingUrls trackingUrls;
    private final double price;
    private final AuctionAdType type;
    private final Map<String, String> headers;
    /**
     * Null when the server sent no timeout; like a timeout of 0, it gives a time to live of 0.
     */
    private final Long sessionTimeoutSeconds;
    /**
     * Added to the time to live, which is in ms, to get the expiration time.
     */
    private final long createdAt;
    /**
     * Volatile so that a clear() on one thread is seen by isCleared() on another; nothing sets it
     * back.
     */
    private volatile boolean cleared;

    AuctionData(TrackingUrls trackingUrls, double price, AuctionAdType type, Map<String, String> headers,
                Long sessionTimeoutSeconds, long createdAt) {
        this.trackingUrls = trackingUrls;
        this.price = price;
        this.type = type;
        // A null map becomes an empty one, so the header getters return null rather than throwing.
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
        this.createdAt = createdAt;
    }

    /**
     * Each field has several accessors with the same result; the four price getters all return
     * price.
     */
    public AuctionAdType adType() { return type; }
    public AuctionAdType getAdType() { return type; }
    public TrackingUrls trackingUrls() { return trackingUrls; }
    public TrackingUrls getTrackingUrls() { return trackingUrls; }
    public double price() { return price; }
    public double getPrice() { return price; }
    public double pricingValue() { return price; }
    public double getPricingValue() { return price; }
    public Map<String, String> getHeaders() { return headers; }
    /**
     * Null in the base; Pmn overrides pmnJson, and Dtx and Pmn override markup.
     */
    public JSONObject pmnJson() { return null; }
    public String markup() { return null; }
    public String getDemandSource() { return headers.get("X-IA-AdNetwork"); }
    public String getAdvertiserDomain() { return headers.get("X-IA-Adomain"); }
    public String getCreativeId() { return headers.get("X-IA-Creative-ID"); }
    public String getCampaignId() { return headers.get("X-IA-Campaign-ID"); }
    public boolean isCleared() { return cleared; }

    public abstract Validation validate();

    /** How long the answer may be used, in ms; 0 when the server set no limit. */
    public long getTimeToLive() {
        // Example: a timeout of 30 gives 30000; 1000L keeps the product in long arithmetic.
        return sessionTimeoutSeconds == null ? 0 : sessionTimeoutSeconds * 1000L;
    }

    /**
     * With no timeout the answer expires at its creation time.
     */
    @Override public long getExpirationTime() { return createdAt + getTimeToLive(); }
    @Override public long getStartTime() { return createdAt; }
    @Override public long getDuration() { return getTimeToLive(); }
    @Override public void clear() { cleared = true; }

    /**
     * A valid result carries no message; both helpers serve the subclasses' validate().
     */
    static Validation valid() { return new Validation(true, null); }
    static Validation invalid(String message) { return new Validation(false, message); }

    /** Serve the waterfall's (mediation) winner. */
    public static final class Tmn extends AuctionData {
        public Tmn(TrackingUrls urls, double price, AuctionAdType type, Map<String, String> headers,
                   Long sessionTimeout, long createdAt) {
            super(urls, price, type, headers, sessionTimeout, createdAt);
        }

        /**
         * A mediation-winner answer carries no ad of its own, so it is always valid.
         */
        @Override public Validation validate() { return valid(); }
    }

    /** An exchange ad, loaded and shown by the marketplace adapter. */
    public static final class Dtx extends AuctionData {
        private final boolean hasAd;
        private final JSONObject auctionJson;
        private final String markup;

        /**
         * adomain, creativeId, campaignId and adNetwork are not stored; the base getters read
         * those values from headers.
         */
        public Dtx(TrackingUrls urls, String adomain, String creativeId, String campaignId, String adNetwork,
                   double price, boolean hasAd, JSONObject auctionJson, AuctionAdType type, String markup,
                   Map<String, String> headers, Long sessionTimeout, long createdAt) {
            super(urls, price, type, headers, sessionTimeout, createdAt);
            this.hasAd = hasAd;
            this.auctionJson = auctionJson;
            this.markup = markup;
        }

        @Override public String markup() { return markup; }
        public JSONObject getAuctionJson() { return auctionJson; }

        @Override public Validation validate() {
            // hasAd false, a null markup and an empty markup all give the same message.
            if (!hasAd || markup == null || markup.isEmpty()) return invalid("The exchange answer has no ad markup");
            return valid();
        }
    }

    /** A programmatic network's ad. */
    public static final class Pmn extends AuctionData {
        private final JSONObject pmnJson;
        private final boolean hasAd;
        private final JSONObject auctionJson;
        private final String markup;

        public Pmn(TrackingUrls urls, JSONObject pmnJson, double price, boolean hasAd, JSONObject auctionJson,
                   AuctionAdType type, String markup, Map<String, String> headers, Long sessionTimeout, long createdAt) {
            super(urls, price, type, headers, sessionTimeout, createdAt);
            this.pmnJson = pmnJson;
            this.hasAd = hasAd;
            this.auctionJson = auctionJson;
            this.markup = markup;
        }

        @Override public JSONObject pmnJson() { return pmnJson; }
        @Override public String markup() { return markup; }
        public JSONObject getAuctionJson() { return auctionJson; }

        @Override public Validation validate() {
            // A null or empty pmn object is rejected before hasAd is checked; markup is not
            // checked here, unlike in Dtx.
            if (pmnJson == null || pmnJson.length() == 0) return invalid("The programmatic answer has no pmn object");
            if (!hasAd) return invalid("The programmatic answer has no ad");
            return valid();
        }
    }

    /** An answer of a type the SDK does not know. */
    public static final class Unknown extends AuctionData {
        public Unknown(long createdAt) {
            // No tracking, zero price, empty headers and no timeout, so its time to live is 0.
            super(TrackingUrls.NO_TRACKING, 0.0, AuctionAdType.UNKNOWN, null, null, createdAt);
        }

        @Override public Validation validate() { return invalid("Unknown auction answer type"); }
    }

    /** No auction answer (no auction ran or it failed). */
    public static final class NotAvailable extends AuctionData {
        public NotAvailable(long createdAt) {
            // Built like Unknown; only the validation message tells the two apart.
            super(TrackingUrls.NO_TRACKING, 0.0, AuctionAdType.UNKNOWN, null, null, createdAt);
        }

        @Override public Validation validate() { return invalid("No auction answer"); }
    }
}
