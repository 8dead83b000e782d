/*
 * Lists the ad units of one test-suite placement, found in the TestSuiteSession by the
 * PLACEMENT_NAME argument, and opens BasePlacementFragment for a tapped unit on top of the back
 * stack. onViewCreated looks up the placement, falling back to DUMMY_PLACEMENT, then builds the
 * adapter and fills it. That order matters because the adapter needs the placement's ad type.
 * onResume repeats the lookup and pops the back stack if the placement is gone. A callback
 * registered with the EventBus in onCreate and unregistered in onDestroyView accepts every message
 * without acting on it.
 */
package com.fyber.offerwall

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class PlacementVariantsFragment : Fragment() {


    companion object {
        /**
         * Fallback placement with id -1, type UNKNOWN and one empty ad unit. It lets onViewCreated
         * build the list when the name is not found, and its rows then get the warning icon.
         */
        internal val DUMMY_PLACEMENT = NamedEntry(
            "Dummy placement", -1, Constants.AdType.UNKNOWN, listOf(
                TestSuiteAdUnit(-1, "Dummy AdUnit", listOf(), listOf(), listOf())
            ), false
        )
    }

    /**
     * Assigned in setupAdUnitsList; reading it before onViewCreated runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adUnitsAdapter: AdUnitsAdapter
    private lateinit var testSuitePlacement: NamedEntry
    private lateinit var testSuiteAdUnits: List<TestSuiteAdUnit>

    private val placementsRepository: TestSuiteSession =
        TestSuiteSession.getInstance()
    /**
     * The callback is held in a field so that onDestroyView can unregister the same object it
     * registered.
     */
    private val messageCallback = Handler.Callback { message -> onMessage(message) }


    private fun finishActivity(@Suppress("UNUSED_PARAMETER") view: View) {
        activity.finish()
    }

    private fun setupButtons(view: View) {
        view.findViewById<View>(R.id.TestSuite_CloseImageButton)
            .setOnClickListener(this@PlacementVariantsFragment::finishActivity)
        view.findViewById<View>(R.id.back).setOnClickListener(this@PlacementVariantsFragment::goBack)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.registerReceiver(
            6,
            messageCallback
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fb_fragment_placements_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.unregisterReceiver(
            6,
            messageCallback
        )
    }

    override fun onResume() {
        super.onResume()
        val placementName = arguments.getString("PLACEMENT_NAME")
        val placementEntry = placementsRepository.findPlacement(placementName)
        // When the session no longer knows the placement, the screen leaves by popping the
        // activity's back stack.
        if (placementEntry == null) {
            activity.fragmentManager.popBackStack()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val placementName = arguments.getString("PLACEMENT_NAME")
        testSuitePlacement =
            placementsRepository.findPlacement(placementName) ?: DUMMY_PLACEMENT
        testSuiteAdUnits = testSuitePlacement.adUnits
        setupButtons(view)
        view.findViewById<TextView>(R.id.placements_header).setText(R.string.fb_ts_variants)
        view.findViewById<TextView>(R.id.placements_header_2).setText(R.string.fb_ts_variants_header_2)
        view.findViewById<TextView>(R.id.placements_header_3).setText(R.string.fb_ts_variants_header_3)
        view.findViewById<View>(R.id.placement_name_search).visibility = View.GONE
        setupAdUnitsList(view)
        // These calls depend on setupAdUnitsList having just assigned adUnitsAdapter.
        adUnitsAdapter.setAdUnits(testSuiteAdUnits)
        adUnitsAdapter.notifyDataSetChanged()
    }

    private fun setupAdUnitsList(view: View) {
        val context = view.context
        val layoutInflater = LayoutInflater.from(context)
        adUnitsAdapter =
            AdUnitsAdapter(layoutInflater, testSuitePlacement.adType)
        val adUnitsList = view.findViewById<ListView>(R.id.placements_list)
        adUnitsList.adapter = adUnitsAdapter
        adUnitsList.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, child: View, position: Int, id: Long ->
                onAdUnitSelected(
                    parent,
                    child,
                    position,
                    id
                )
            }
    }

    private fun goBack(@Suppress("UNUSED_PARAMETER") view: View) {
        fragmentManager.popBackStack()
    }

    private fun onAdUnitSelected(parent: AdapterView<*>, @Suppress("UNUSED_PARAMETER") child: View, position: Int, @Suppress("UNUSED_PARAMETER") id: Long) {
        // The cast holds because the adapter's items are the TestSuiteAdUnit list passed to
        // setAdUnits.
        val adUnit = parent.getItemAtPosition(position) as TestSuiteAdUnit
        val fragment = BasePlacementFragment.newInstance(testSuitePlacement, adUnit)
        // The transaction is added to the back stack, so goBack or the system Back returns to this
        // list.
        fragmentManager
            .beginTransaction()
            .replace(R.id.fragment_frame, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun onMessage(@Suppress("UNUSED_PARAMETER") message: Message): Boolean {
        // Returning true marks each bus message as handled, and nothing else happens.
        return true
    }

    /**
     * Every row shows the unit's name and id, with an icon chosen from the placement's ad type, so
     * all rows share one icon.
     */
    internal class AdUnitsAdapter(layoutInflater: LayoutInflater, private val adType: Constants.AdType) :
        BaseInflaterAdapter(layoutInflater) {
        private var adUnits: List<TestSuiteAdUnit> = listOf()

        override fun getCount(): Int {
            return adUnits.size
        }

        override fun newView(
            inflater: LayoutInflater,
            position: Int,
            container: ViewGroup
        ): View {
            return inflater.inflate(R.layout.fb_row_fyber_placement, container, false)
        }

        override fun bindView(view: View, item: Any) {
            val adUnit = item as TestSuiteAdUnit
            view.findViewById<TextView>(R.id.text_placement_name).text = adUnit.name
            view.findViewById<TextView>(R.id.text_placement_id).text = "ID: " + adUnit.id
            view.findViewById<View>(R.id.text_placement_type).visibility = View.GONE
            // For example, REWARDED maps to fb_ic_rewarded, while UNKNOWN, as in DUMMY_PLACEMENT,
            // falls through to fb_ic_warning.
            val iconResId = when (adType) {
                Constants.AdType.INTERSTITIAL -> R.drawable.fb_ic_interstitial
                Constants.AdType.REWARDED -> R.drawable.fb_ic_rewarded
                Constants.AdType.BANNER -> R.drawable.fb_ic_banner
                else -> R.drawable.fb_ic_warning
            }
            view.findViewById<ImageView>(R.id.placement_type_icon)
                .setImageResource(iconResId)
        }

        override fun getItemAt(position: Int): Any {
            return adUnits[position]
        }

        /**
         * Row ids are list positions, so an id names a different unit once the list is replaced.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * This does not notify the list; callers must call notifyDataSetChanged afterwards, as
         * onViewCreated does.
         */
        fun setAdUnits(model: List<TestSuiteAdUnit>) {
            this.adUnits = model
        }
    }

}
