package com.fyber.fairbid.adtransparency.common

/** No ad metadata can be given for a show, and why ([reason]). */
class MissingMetadataException(val reason: MissingMetadataReason) : Exception(reason.toString()) {
    enum class MissingMetadataReason {
        /** The network's interceptor captured nothing for the instance. */
        METADATA_NOT_CAPTURED
    }

    companion object {
        /** The network's ad was not intercepted: nothing captured for it. */
        @JvmStatic
        val adNotInterceptedException: MissingMetadataException
            get() = MissingMetadataException(MissingMetadataReason.METADATA_NOT_CAPTURED)
    }
}
