/*
 * Maps the listed UserEthnicity values to the Ethnicity enum. asian, black, hispanic and white map
 * to their namesakes, while indian, middle_eastern, native_american, pacific_islander and other
 * all map to OTHER.
 */
package com.fyber.offerwall;

import com.fyber.fairbid.ads.offerwall.user.Ethnicity;
import com.fyber.user.UserEthnicity;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class EthnicityMapping {

    /**
     * Built with Kotlin's mapOf, which returns a read-only map; get returns null for a key not
     * listed.
     */
    public static final Map<UserEthnicity, Ethnicity> ethnicityMap = MapsKt.mapOf(
            TuplesKt.to(UserEthnicity.asian, Ethnicity.ASIAN),
            TuplesKt.to(UserEthnicity.black, Ethnicity.BLACK),
            TuplesKt.to(UserEthnicity.hispanic, Ethnicity.HISPANIC),
            TuplesKt.to(UserEthnicity.indian, Ethnicity.OTHER),
            TuplesKt.to(UserEthnicity.middle_eastern, Ethnicity.OTHER),
            TuplesKt.to(UserEthnicity.native_american, Ethnicity.OTHER),
            TuplesKt.to(UserEthnicity.pacific_islander, Ethnicity.OTHER),
            TuplesKt.to(UserEthnicity.white, Ethnicity.WHITE),
            TuplesKt.to(UserEthnicity.other, Ethnicity.OTHER)
    );
}
