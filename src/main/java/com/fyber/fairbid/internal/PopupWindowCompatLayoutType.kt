package com.fyber.fairbid.internal

import android.widget.PopupWindow

/** Sets the window layout type of a popup. */
object PopupWindowCompatLayoutType {
    @JvmStatic
    fun setWindowLayoutType(popupWindow: PopupWindow?, type: Int) {
        // A null popup is ignored.
        popupWindow?.windowLayoutType = type
    }
}
