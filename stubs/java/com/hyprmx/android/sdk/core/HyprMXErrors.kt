// Stand-in for the HyprMX SDK's error codes.
package com.hyprmx.android.sdk.core

enum class HyprMXErrors {
    NO_FILL,
    DISPLAY_ERROR,
    AD_FAILED_TO_RENDER,
    AD_SIZE_NOT_SET,
    PLACEMENT_NAME_NOT_SET,
    INVALID_BANNER_PLACEMENT_NAME,
    PLACEMENT_DOES_NOT_EXIST,
    SDK_NOT_INITIALIZED
}
