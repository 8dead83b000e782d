/*
 * Backs the list of test-suite instance rows for one section. On each call, getView inflates a new
 * row, sets its name, and attaches a presenter that wires the row's buttons to that row's
 * observable ad. The presenters map keeps one live presenter per observable, and building a view
 * first detaches the previous presenter, so the ad updates only the newest view. Setting visible
 * to false reports zero items without dropping any rows or presenters.
 */
package com.fyber.offerwall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R

/**
 * The instance rows of a network screen section (hidden unless [visible]): each row's presenter drives its
 * cached ad, a banner ([BannerPresenter]) or a full-screen ad ([FullscreenPresenter]).
 */
internal class RowsAdapter(private val inflater: LayoutInflater) : BaseAdapter() {
    var visible = true
    var rows: List<TestSuitePlacementObservable> = emptyList()
    var presenters: HashMap<TestSuitePlacementObservable, TestSuiteRowPresenter<*>> = HashMap()

    /**
     * For example, three rows in a hidden section count as 0.
     */
    override fun getCount(): Int = if (visible) rows.size else 0

    override fun getItem(position: Int): Any = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * No row can be selected as a list item; only its buttons respond to taps.
     */
    override fun isEnabled(position: Int): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = rows[position]
        // The old presenter is detached so the observable stops updating a view that has been
        // replaced.
        presenters.remove(row)?.detach()
        val view = inflater.inflate(R.layout.fb_row_network_instance, parent, false)
        val data = row.placementData
        view.findViewById<TextView>(R.id.instance_name).text =
            "${data.adType.toString().lowercase()} ${data.instanceId}\n${data.placement.name}"
        val load = view.findViewById<Button>(R.id.instance_load_button)
        val show = view.findViewById<Button>(R.id.instance_show_button)
        // Banner rows relabel their two buttons as load and destroy; full-screen rows keep the
        // labels from the layout.
        val presenter = if (row is TestSuiteBannerObservable) {
            load.setText(R.string.fb_ts_load)
            show.setText(R.string.fb_ts_destroy)
            BannerPresenter(row)
        } else {
            FullscreenPresenter(row)
        }
        // The views are assigned before attach(), because attach() sets the button click
        // listeners.
        presenter.rootView = view
        presenter.loadButton = load
        presenter.destroyButton = show
        presenter.statusView = view.findViewById(R.id.instance_availability)
        presenter.progressView = view.findViewById(R.id.instance_progress)
        presenters[row] = presenter
        presenter.attach()
        // The cast is needed because the map holds presenters with a star type; the first update
        // shows the current state before any change is reported.
        @Suppress("UNCHECKED_CAST")
        (presenter as TestSuiteRowPresenter<TestSuitePlacementObservable>).update(row)
        return view
    }

    /** A full-screen instance's row: Fetch loads it, Show shows it once it is available. */
    class FullscreenPresenter(ad: TestSuitePlacementObservable) : TestSuiteRowPresenter<TestSuitePlacementObservable>(ad) {
        /**
         * The observer ignores what changed and re-reads the whole state of the ad.
         */
        private val observer = java.util.Observer { _, _ -> update(cachedAd) }

        override fun attach() {
            cachedAd.addObserver(observer)
            loadButton.setOnClickListener { cachedAd.load() }
            destroyButton.setOnClickListener { cachedAd.show() }
        }

        override fun detach() = cachedAd.deleteObserver(observer)

        override fun update(cachedAd: TestSuitePlacementObservable) {
            // The progress and status views swap visibility; INVISIBLE keeps each view's space in
            // the layout.
            progressView.visibility = if (cachedAd.isLoading) View.VISIBLE else View.INVISIBLE
            statusView.visibility = if (cachedAd.isLoading) View.INVISIBLE else View.VISIBLE
            (statusView as android.widget.ImageView).setImageResource(
                if (cachedAd.isAvailable) R.drawable.fb_instance_fill else R.drawable.fb_instance_no_fill
            )
            setButtonEnabled(loadButton, !cachedAd.isLoading)
            // Show is enabled only for an available ad that is not a banner, so an available
            // interstitial enables it and an available banner does not.
            setButtonEnabled(destroyButton, cachedAd.isAvailable && cachedAd.placementData.adType != Constants.AdType.BANNER)
        }
    }
}
