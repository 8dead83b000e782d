package com.fyber.offerwall;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Parameters that carry the GDPR consent string.
 */
public final class GdprConsentParams extends BaseParams {

  /**
   * Creates a new instance.
   *
   * @param consentString the GDPR consent string.
   */
  public GdprConsentParams(final String consentString) {
    // The map holds one entry, keyed "gdpr_string".
    super(MapsKt.mapOf(TuplesKt.to("gdpr_string", consentString)));
  }
}
