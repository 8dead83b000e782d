package com.fyber.offerwall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import com.fyber.fairbid.sdk.R

/** The test-mode row of a network screen: a toggle, enabled when the network supports switching it now. */
internal class TestModeRowsAdapter(
    private val inflater: LayoutInflater,
    private val onToggle: () -> Unit,
    private val supported: Boolean
) : BaseAdapter() {
    /** The network and whether its test mode is on. */
    var testModeState: Pair<String?, Boolean> = Pair(null, false)

    /**
     * There is always exactly one row, whatever testModeState holds.
     */
    override fun getCount(): Int = 1

    override fun getItem(position: Int): Any = testModeState

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val box = (convertView ?: inflater.inflate(R.layout.fb_row_test_mode, parent, false)) as CheckBox
        // The listener is cleared before isChecked is set, so binding a recycled view doesn't fire
        // onToggle.
        box.setOnCheckedChangeListener(null)
        box.isChecked = testModeState.second
        box.isEnabled = supported
        // onToggle gets no checked value, and the box shows testModeState again on the next bind.
        box.setOnCheckedChangeListener { _, _ -> onToggle() }
        return box
    }
}
