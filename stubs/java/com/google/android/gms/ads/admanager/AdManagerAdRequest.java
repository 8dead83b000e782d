// Stand-in for Google Mobile Ads' Ad Manager request (com.google.android.gms.ads.admanager.AdManagerAdRequest): an
// AdRequest with the requester's name.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {

    private final String requestAgent;

    private AdManagerAdRequest(Builder builder) {
        super(builder);
        requestAgent = builder.requestAgent;
    }

    @Override
    public String toString() {
        return " from " + requestAgent + super.toString();
    }

    public static class Builder extends AdRequest.Builder {
        private String requestAgent;

        /**
         * Only Ad Manager requests take a request agent here; Google Mobile Ads also offers it on
         * AdRequest.Builder.
         */
        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        @Override
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
