/*
 * Test-suite screen that lists placements, sorted case-insensitively, with a search box whose text
 * changes pass through SearchTextWatcher to PlacementFilter. Filtered lists come back to
 * onListFiltered, which swaps the adapter's list. onViewCreated wires the close and back buttons,
 * builds the list with a non-selectable footer and reports a screen-shown event. Tapping a row
 * pushes a detail or variants fragment onto the back stack. handlerThread is created in
 * setupPlacementsList and quit in onDestroyView, so the view must have been created before it is
 * destroyed.
 */
package com.fyber.offerwall

import android.app.Fragment
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R
import java.util.ArrayList
import java.util.Locale

internal class PlacementsListFragment : Fragment(), PlacementListListener {

    /**
     * Assigned only in setupPlacementsList; onListFiltered reaches it, so a call before the view
     * is set up would throw UninitializedPropertyAccessException.
     */
    private lateinit var adapter: PlacementsAdapter
    /**
     * One thread per created view, quit again in onDestroyView.
     */
    private lateinit var handlerThread: HandlerThread

    private fun onCloseClicked(v: View) {
        // Close finishes the whole hosting activity, not only this fragment.
        activity.finish()
    }

    private fun bindClickListeners(v: View) {
        v.findViewById<View>(R.id.TestSuite_CloseImageButton).setOnClickListener(::onCloseClicked)
        v.findViewById<View>(R.id.back).setOnClickListener(::onBackClicked)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fb_fragment_placements_list, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        bindClickListeners(v)
        v.findViewById<TextView>(R.id.placements_header_3).setText(R.string.fb_ts_placements_header_3)

        setupPlacementsList(v)
        MediationAnalysisUtils.setupPlacementsView(v, false)
    }

    override fun onDestroyView() {
        // quit() drops messages still queued on the background looper, so filter work posted there
        // after the view is gone does not run.
        handlerThread.quit()
        super.onDestroyView()
    }

    private fun setupPlacementsList(v: View) {
        val inflater = LayoutInflater.from(v.context)

        val placementsListView = v.findViewById<ListView>(R.id.placements_list)
        // sortedWith builds a new list, leaving the session's own list in its order; this one
        // sorted list feeds both the filter and the adapter.
        val sortedPlacements =
            TestSuiteSession.getInstance().placements.sortedWith(
                CaseInsensitiveComparator()
            )

        val placementsSearch = v.findViewById<EditText>(R.id.placement_name_search)

        // Filtering runs on its own background thread, quit with the view, and results are posted
        // back through the main-looper handler.
        handlerThread = HandlerThread("backgroundHandlerThread")
        handlerThread.start()

        val bkgrdHandler = Handler(handlerThread.looper)
        val fgHandler = Handler(Looper.getMainLooper())

        val placementFilter = PlacementFilter(bkgrdHandler, fgHandler, sortedPlacements)
        // Thin forwarder to the fragment's own onListFiltered, handed to the search watcher.
        val placementListListener = object : PlacementListListener {
            override fun onListFiltered(result: List<NamedEntry>) {
                this@PlacementsListFragment.onListFiltered(result)
            }
        }
        val searchWatcher =
            SearchTextWatcher(
                placementsSearch,
                placementFilter,
                placementListListener
            )
        placementsSearch.addTextChangedListener(searchWatcher)

        val footerInfo = placementsListView.FixedViewInfo()
        val footerView = inflater.inflate(
            R.layout.fb_row_section_footer,
            placementsListView, false
        ) as TextView
        footerView.setText(R.string.fb_ts_placement_list_footer)
        footerInfo.view = footerView
        // Marking the footer non-selectable makes HeaderViewListAdapter report that row as
        // disabled, so it behaves as plain text below the placements.
        footerInfo.isSelectable = false

        adapter = PlacementsAdapter(
            inflater, sortedPlacements
        )

        val headerViews = ArrayList<ListView.FixedViewInfo>()
        val footerViews = ArrayList(setOf(footerInfo))
        // With no headers, list positions map straight onto the adapter's placements, and the
        // single footer sits at the position equal to the placement count.
        placementsListView.adapter = HeaderViewListAdapter(
            headerViews,
            footerViews,
            adapter
        )

        placementsListView.setOnItemClickListener { parent, view, position, id ->
            onPlacementClicked(parent, view, position, id)
        }

        val reporter = SdkRegistry.analyticsReporter
        val event = reporter
            .eventFactory.create(EventType.TEST_SUITE_PLACEMENTS_SCREEN_SHOWN)
        // Runs on every view setup, so the screen-shown event is sent again each time the view is
        // recreated, for example when coming back from the back stack.
        AdRequestDispatcher.dispatchRequest(
            reporter.blockingEventSender,
            event,
            "event",
            event,
            false
        )
    }

    private fun onPlacementClicked(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        // getItemAtPosition goes through the wrapping HeaderViewListAdapter, which passes
        // placement positions on to PlacementsAdapter.getItemAt.
        val namedEntry = parent.getItemAtPosition(position) as NamedEntry
        val nextFragment: Fragment
        // Only exactly one variant opens the detail screen directly with a null second argument.
        // Zero or two or more variants open PlacementVariantsFragment, which receives just the
        // name under "PLACEMENT_NAME".
        if (namedEntry.variants.size == 1) {
            nextFragment = BasePlacementFragment.newInstance(namedEntry, null)
        } else {
            nextFragment =
                PlacementVariantsFragment()
            val extras = Bundle()
            extras.putString("PLACEMENT_NAME", namedEntry.name)
            nextFragment.arguments = extras
        }
        // Added to the back stack, so pressing back returns to this list; both kinds of screen use
        // the same tag.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_frame, nextFragment, "PlacementDetailsFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun onBackClicked(view: View) {
        fragmentManager.popBackStack()
    }

    override fun onListFiltered(result: List<NamedEntry>) {
        // The shown list is replaced, not merged, and notifyDataSetChanged makes the ListView
        // rebuild its rows from it.
        adapter.setPlacements(result)
        adapter.notifyDataSetChanged()
    }

    internal class PlacementsAdapter(inflater: LayoutInflater, placements: List<NamedEntry>) :
        BaseInflaterAdapter(inflater) {

        /**
         * The list currently shown: the full sorted list from init, later replaced by each
         * filtered result.
         */
        private var placements: List<NamedEntry>

        fun setPlacements(placements: List<NamedEntry>) {
            this.placements = placements
        }

        /**
         * Each child view is filled only if the row layout has it.
         */
        override fun bindView(view: View, item: Any) {
            val namedEntry = item as NamedEntry
            val placementName = view.findViewById<TextView>(R.id.text_placement_name)
            val placementId = view.findViewById<TextView>(R.id.text_placement_id)
            val placementType = view.findViewById<TextView>(R.id.text_placement_type)
            val icon = view.findViewById<ImageView>(R.id.placement_type_icon)

            if (placementName != null) {
                placementName.text = namedEntry.name
            }
            if (placementId != null) {
                placementId.text = "ID: " + namedEntry.id
            }

            // An entry with no ad type is shown as UNKNOWN, with the warning icon.
            val adType = namedEntry.adType ?: Constants.AdType.UNKNOWN

            val iconId: Int = when (adType) {
                Constants.AdType.INTERSTITIAL -> {
                    R.drawable.fb_ic_interstitial
                }
                Constants.AdType.REWARDED -> {
                    R.drawable.fb_ic_rewarded
                }
                Constants.AdType.BANNER -> {
                    R.drawable.fb_ic_banner
                }
                else -> {
                    R.drawable.fb_ic_warning
                }
            }

            if (icon != null) {
                icon.setImageResource(iconId)
            }

            val variantsCount = namedEntry.variants.size
            if (placementType != null) {
                // For example, REWARDED with 3 variants gives "Rewarded - 3 variants available".
                // The italic span starts at 8, the length of "rewarded", so only " - 3 variants
                // available" is italic. This works because capitalising one letter keeps the
                // length.
                val type = if (variantsCount > 1) {
                    val variants =
                        SpannableStringBuilder(
                            "${adType.toString().lowercase(Locale.getDefault())
                                .replaceFirstChar {
                                it.uppercase()
                            }} - $variantsCount variants available"
                        )
                    variants.setSpan(
                        StyleSpan(Typeface.ITALIC),
                        adType.toString().lowercase(Locale.getDefault()).length,
                        variants.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    variants
                } else {
                    // One variant, or zero, shows just the capitalised type, for example "Banner".
                    adType.toString().lowercase(Locale.getDefault())
                        .replaceFirstChar { it.uppercase() }
                }
                placementType.text = type
            }
        }

        override fun getCount(): Int {
            return placements.size
        }

        override fun newView(inflater: LayoutInflater, position: Int, parent: ViewGroup): View {
            return inflater.inflate(R.layout.fb_row_fyber_placement, parent, false)
        }

        override fun getItemAt(position: Int): Any? {
            // ListView asks only for positions below getCount, so this index stays within the
            // current list.
            return placements[position]
        }

        /**
         * Ids are plain positions, so they change whenever filtering reorders or drops rows.
         */
        override fun getItemId(position: Int): Long = position.toLong()
        init {
            this.placements = placements
        }
    }
}
