package com.fyber.fairbid.adtransparency.common

/** No ad metadata can be given for a show, and why ([reason]). */
class MissingMetadataException(val reason: MissingMetadataReason) : Exception(reason.toString()) {
    /**
     * The exception's message is the constant's name, so renaming a constant changes the logged
     * messages.
     */
    enum class MissingMetadataReason {
        /** The network's interceptor captured nothing for the instance. */
        METADATA_NOT_CAPTURED,

        /** The captured content is not the JSON a report is made of. */
        METADATA_PARSING_ERROR,

        /** The metadata did not come within the wait after the show. */
        METADATA_READ_TIMEOUT,

        /**
         * For causes that none of the other reasons name.
         */
        UNKNOWN
    }

    companion object {
        /**
         * Every factory and the getter below build a new instance, so no exception object is
         * shared.
         */
        @JvmStatic
        fun getUnknownException() = MissingMetadataException(MissingMetadataReason.UNKNOWN)

        @JvmStatic
        fun getMetadataParsingException() = MissingMetadataException(MissingMetadataReason.METADATA_PARSING_ERROR)

        @JvmStatic
        fun getMetadataReadTimeoutException() = MissingMetadataException(MissingMetadataReason.METADATA_READ_TIMEOUT)

        /** The network's ad was not intercepted: nothing captured for it. */
        @JvmStatic
        val adNotInterceptedException: MissingMetadataException
            get() = MissingMetadataException(MissingMetadataReason.METADATA_NOT_CAPTURED)
    }
}
