/*
 * Turns the repository's mediation analysis into a health status and paints it into test-suite
 * views. countMediationIssues reduces the relevant networks to one issue count. bindStatusView
 * reads the analysis from SdkRegistry, combines that count with a plugin version check, and picks
 * happy or sad images, colors and text. setupPlacementsView and the start of bindStatusView apply
 * the same main-screen restyling: hidden close and back buttons, a 20dp header indent and a
 * minimum entry height.
 */
package com.fyber.offerwall

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fyber.FairBid
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.sdk.R

object MediationAnalysisUtils {

    /**
     * Counts unresolved relevant networks, then adds a correction from the ADMOB/GAM entries.
     * Example: three unresolved networks and exactly one ADMOB entry that is enabled but not
     * SDK-supported gives 3 + (-1) = 2. With zero or two such entries the correction is 0 and the
     * result stays 3. The result can be negative, for example 0 - 1 = -1, and bindStatusView
     * treats any value <= 0 as no issues.
     */
    @JvmStatic
    fun countMediationIssues(mediationAnalysis: MediationAnalysis): Int {
        val configurationErrorsCount = mediationAnalysis.relevantNetworks.count { !it.isResolved }

        // One less issue when exactly one AdMob/GAM network is enabled but not SDK-supported
        val mixedIntegrationErrorsCount = mediationAnalysis.relevantNetworks
            .filter { it.network in setOf(Network.ADMOB, Network.GAM) }
            .filter { it.isEnabled && !it.isSdkSupported }
            .let { issues -> if (issues.size == 1) -1 else 0 }

        return configurationErrorsCount + mixedIntegrationErrorsCount
    }

    /**
     * Acts only when isMainScreen is true; otherwise the view is left as inflated. On the main
     * screen the placements frame gets the main-screen background, loses its close and back
     * buttons, and its header is indented.
     */
    @JvmStatic
    fun setupPlacementsView(view: View, isMainScreen: Boolean) {
        if (isMainScreen) {
            val placements: View = view.findViewById(R.id.TestSuite_Placements)
            placements.setBackgroundResource(R.drawable.fb_ts_placements)
            placements.findViewById<View>(R.id.TestSuite_CloseImageButton).visibility = View.GONE
            placements.findViewById<View>(R.id.back).visibility = View.GONE
            val placementsHeader: TextView = placements.findViewById(R.id.placements_header)
            val headerLayoutParams = placementsHeader.layoutParams as RelativeLayout.LayoutParams
            // Converts 20dp to pixels with the current display density and truncates toward zero;
            // at density 2.0 this is 40px.
            val marginInPixels =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20f,
                    placementsHeader.context.resources.displayMetrics,
                )
                    .toInt()
            // marginStart exists only from API 17, so older devices get just leftMargin, which is
            // always set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                headerLayoutParams.marginStart = marginInPixels
            }
            headerLayoutParams.leftMargin = marginInPixels
            placements.minimumHeight =
                placements
                    .getResources()
                    .getDimension(R.dimen.fb_ts_main_screen_entries_height)
                    .toInt()
        }
    }

    /**
     * Restyles the view for the main screen first, then fills the icon, title and summary from the
     * current mediation analysis. When the analysis is null it logs and returns after the
     * restyling, leaving the icon, texts and colors as they were.
     */
    @JvmStatic
    fun bindStatusView(view: View, isMainScreen: Boolean) {
        val context = view.context
        val statusFrame = view.findViewById<View>(R.id.TestSuite_StatusFrame)

        if (isMainScreen) {
            statusFrame.findViewById<View>(R.id.TestSuite_CloseImageButton).visibility = View.GONE
            statusFrame.findViewById<View>(R.id.back).visibility = View.GONE
            val mediationHeader: TextView =
                statusFrame.findViewById(R.id.TestSuite_StatusMediationHeader)
            val headerLayoutParams = mediationHeader.layoutParams as RelativeLayout.LayoutParams
            val marginInPixels =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20f,
                    context.getResources().displayMetrics,
                )
                    .toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                headerLayoutParams.marginStart = marginInPixels
            }
            headerLayoutParams.leftMargin = marginInPixels
            statusFrame.minimumHeight =
                statusFrame
                    .getResources()
                    .getDimension(R.dimen.fb_ts_main_screen_entries_height)
                    .toInt()
        }

        val icon = view.findViewById<ImageView>(R.id.TestSuite_StatusIcon)
        val summaryView = view.findViewById<TextView>(R.id.TestSuite_MediationSummaryLabel)
        val titleView = view.findViewById<TextView>(R.id.TestSuite_TitleLabel)
        val statusMediationHeader = view.findViewById<TextView>(R.id.TestSuite_StatusMediationHeader)
        val backButton = view.findViewById<ImageView>(R.id.back)
        val closeButton = view.findViewById<ImageView>(R.id.TestSuite_CloseImageButton)

        val mediationAnalysis = SdkRegistry.adapterStatusRepository.mediationAnalysis
        if (mediationAnalysis == null) {
            Logger.warn("MediationOverviewStatusView - unable to set up the view correctly: mediation analysis is null")
            return
        }

        val issuesCount = countMediationIssues(mediationAnalysis)

        val pluginVersion = FairBid.getSdkPluginVersion()
        // True only when a plugin version string is present and non-empty.
        val noPluginIssues = !(pluginVersion == null || pluginVersion.isEmpty())
        // The happy state needs both a count of no issues (<= 0) and a plugin version. If either
        // check fails, the sad state is used.
        if (issuesCount <= 0 && noPluginIssues) { // Happy Copy
            statusFrame.setBackgroundResource(
                if (isMainScreen) R.drawable.fb_ts_happy else R.color.fb_ts_happy,
            )
            icon.setImageResource(R.drawable.fb_ic_smiley_happy)
            titleView.setText(R.string.fb_ts_mediation_status_happy)
            summaryView.setText(R.string.fb_ts_mediation_summary_happy)
        } else { // Sad Copy
            statusFrame.setBackgroundResource(
                if (isMainScreen) R.drawable.fb_ts_sad else R.color.fb_ts_sad_background,
            )
            icon.setImageResource(R.drawable.fb_ic_smiley_sad)
            titleView.setText(R.string.fb_ts_mediation_status_sad)

            // The main screen uses the hint variant of the summary format. Both variants are
            // formatted with the issue count and the number of relevant networks.
            val summaryStringId =
                if (isMainScreen) {
                    R.string.fb_ts_mediation_summary_sad_main_screen_hint
                } else {
                    R.string.fb_ts_mediation_summary_sad
                }

            // Built from up to two parts. Example: with the plugin version missing and 2 issues
            // across 5 relevant networks, the text is the plugin-issues line, a blank line, then
            // the summary formatted with 2 and 5. With the plugin version missing and no issues,
            // only the plugin line and the trailing blank line remain.
            var summaryText = ""
            if (!noPluginIssues) {
                summaryText =
                    context.getString(R.string.fb_ts_plugin_issues_found) +
                        "\n\n"
            }

            if (issuesCount > 0) {
                summaryText +=
                    context.getString(
                        summaryStringId,
                        issuesCount,
                        mediationAnalysis.relevantNetworks.size,
                    )
            }

            summaryView.setText(summaryText)

            val textColor =
                view.getResources().getColor(
                    R.color.fb_ts_sad_stroke,
                    null,
                )
            arrayOf(titleView, summaryView, statusMediationHeader).forEach { it.setTextColor(textColor) }
            arrayOf(backButton, closeButton).forEach { it.setColorFilter(textColor) }
        }
    }
}
