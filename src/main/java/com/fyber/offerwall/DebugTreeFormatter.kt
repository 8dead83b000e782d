/*
 * Builds plain-text debug output: boxes framed with box-drawing characters, and indented trees
 * rendered from TreeNode. The node builders turn a network result, a mediation request or a timed
 * span into a TreeNode. The tree's render() then produces the lines, and renderBox frames a title
 * and subtitle. Nothing is stored between calls; each function returns a new string or node for
 * the caller to combine.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds

internal object DebugTreeFormatter {

    /**
     * Sizes the box to the longest line of either text plus two columns of padding, measured after
     * tabs become two spaces so the width matches what is printed. Example: title "Ad" and
     * subtitle "Fill ok" give maxLength 7 + 2 = 9, so the top border is ┏, nine ━ and ┓.
     */
    internal fun renderBox(title: String?, subtitle: String?): String {
        val titleWithIndents = title?.replace("\t", "  ") ?: ""
        val subtitleWithIndents = subtitle?.replace("\t", "  ") ?: ""

        // A null or empty text yields one empty line of length 0, so with both texts absent the
        // width is 2 and only the top and bottom borders are drawn.
        val maxLength =
            maxOf(
                titleWithIndents
                    .lines()
                    .maxByOrNull(String::length)
                    ?.length ?: 0,
                subtitleWithIndents
                    .lines()
                    .maxByOrNull(String::length)
                    ?.length ?: 0,
            ) + 2

        val builder = StringBuilder()
        builder.append("┏")
        builder.append("━".repeat(maxLength))
        builder.append("┓\n")

        // A blank title drops both its rows and the ┠─┨ divider, so the subtitle then sits
        // directly under the top border.
        if (titleWithIndents.isNotBlank()) {
            // Title
            builder.append(padBoxLines(maxLength, titleWithIndents))
            builder.append("\n┠")
            builder.append("─".repeat(maxLength))
            builder.append("┨\n")
        }

        // Subtitle
        if (subtitleWithIndents.isNotBlank()) {
            builder.append(padBoxLines(maxLength, subtitleWithIndents))
            builder.append("\n")
        }

        // Bottom
        builder.append("┗")
        builder.append("━".repeat(maxLength))
        builder.append("┛")

        return builder.toString()
    }

    /**
     * Each row is "┃ " plus the line padded to width - 1, so the space between the bars is exactly
     * width, matching the borders. Example: width 9 and "Ad" give ┃, a space, "Ad", six spaces, ┃.
     */
    internal fun padBoxLines(width: Int, text: String): String {
        val builder = StringBuilder()
        text.lines().forEachIndexed { i, line ->
            if (i > 0) builder.append("\n")
            builder.append("┃ ")
            builder.append(line.padEnd(width - 1))
            builder.append("┃")
        }
        return builder.toString()
    }

    /**
     * A label with ordered children; leaves use an empty list, and render() walks the whole
     * subtree.
     */
    data class TreeNode(val node: String, val children: List<TreeNode>) {
        /**
         * Renders each child recursively and then re-prefixes its lines, so deeper levels keep
         * their own prefixes inside the parent's. Example: "Request" with leaves A and B renders
         * as "Request", "├── A", "└── B" on three lines.
         */
        fun render(): String {
            return buildString {
                append(node)
                children.forEachIndexed { i, child ->
                    val renderedSubTree = child.render()
                    if (i < children.lastIndex) {
                        // A child that is not last gets ├── on its first line and │ on its later
                        // lines, so the vertical bar keeps running down to the next sibling.
                        renderedSubTree
                            .lineSequence()
                            .filterNot { it.isBlank() }
                            .forEachIndexed { lineIndex, line ->
                                append("\n")
                                append(
                                    when (lineIndex) {
                                        0 -> line.prependIndent("├── ")
                                        else -> line.prependIndent("│   ")
                                    },
                                )
                            }
                    } else {
                        // The last child gets └── and then plain spaces, since no sibling follows
                        // below it to connect to.
                        renderedSubTree
                            .lineSequence()
                            .filterNot { it.isBlank() }
                            .forEachIndexed { lineIndex, line ->
                                append("\n")
                                append(
                                    when (lineIndex) {
                                        0 -> line.prependIndent("└── ")
                                        else -> line.prependIndent("    ")
                                    },
                                )
                            }
                    }
                }
            }
        }
    }

    /**
     * Always lists the instance id and pricing value. A success adds "Fill", and a failure adds
     * the fetch failure's string form.
     */
    internal fun networkResultNode(result: NetworkResult): TreeNode {
        return TreeNode(
            node = "Network name: ${result.networkModel.name}",
            children =
                buildList {
                    add(TreeNode("instance id: ${result.networkModel.instanceId}", emptyList()))
                    add(TreeNode("pricing value: ${result.pricingValue}", emptyList()))
                    // A failure whose type is NOT_YET_REQUESTED gets no fetch-result line;
                    // return@buildList ends the builder and keeps the two entries already added.
                    if (!result.fetchResult.isSuccess && result.fetchResult.fetchFailure?.errorType == RequestFailure.NOT_YET_REQUESTED) {
                        return@buildList
                    }
                    val resultText =
                        if (result.fetchResult.isSuccess) {
                            "Fill"
                        } else {
                            "${result.fetchResult.fetchFailure}"
                        }
                    add(TreeNode("fetch result: $resultText", emptyList()))
                },
        )
    }

    /**
     * A null request yields "Request" with the single child "No mediation request". Otherwise the
     * node lists the session id, auto-request and test-suite flags, and adds a Banner subtree only
     * for banner requests.
     */
    internal fun mediationRequestNode(mediationRequest: MediationRequest?): TreeNode {
        return TreeNode(
            node = "Request",
            children =
                buildList {
                    if (mediationRequest != null) {
                        add(TreeNode("Mediation session id: ${mediationRequest.mediationSessionId}", emptyList()))
                        add(TreeNode("Is auto-request: ${mediationRequest.isAutoRequest}", emptyList()))
                        add(TreeNode("Is testsuite request: ${mediationRequest.isTestSuiteRequest}", emptyList()))
                        // Other ad types stop after the three flag lines.
                        if (mediationRequest.adType == Constants.AdType.BANNER) {
                            add(
                                TreeNode(
                                    "Banner",
                                    buildList {
                                        add(TreeNode("Is refresh: ${mediationRequest.isRefresh}", emptyList()))
                                        add(
                                            if (mediationRequest.internalBannerOptions == null) {
                                                TreeNode("Options: No banner options", emptyList())
                                            } else {
                                                TreeNode(
                                                    node = "Options:",
                                                    children =
                                                        buildList {
                                                            mediationRequest.internalBannerOptions?.let { internalBannerOptions ->
                                                                add(
                                                                    TreeNode(
                                                                        node =
                                                                            // 48 and 80 are the Gravity.TOP and Gravity.BOTTOM values
                                                                            when {
                                                                                // The checks run in order, so a container wins even
                                                                                // if a position is also set; any position other than
                                                                                // 48 or 80 falls to "No idea".
                                                                                internalBannerOptions.container != null -> "User managed view"
                                                                                internalBannerOptions.position == 48 -> "Shown at the top"
                                                                                internalBannerOptions.position == 80 -> "Shown at the bottom"
                                                                                else -> "No idea"
                                                                            },
                                                                        children = emptyList(),
                                                                    ),
                                                                )
                                                                add(
                                                                    TreeNode(
                                                                        if (internalBannerOptions.bannerSize == BannerSize.SMART) "SMART" else "MREC",
                                                                        emptyList(),
                                                                    ),
                                                                )
                                                                add(
                                                                    TreeNode(
                                                                        if (internalBannerOptions.isAdaptive) "Adaptive" else "Non adaptive",
                                                                        emptyList(),
                                                                    ),
                                                                )
                                                                add(
                                                                    TreeNode(
                                                                        "Refresh mode - ${internalBannerOptions.refreshMode}",
                                                                        emptyList(),
                                                                    ),
                                                                )
                                                            }
                                                        },
                                                )
                                            },
                                        )
                                        add(
                                            TreeNode(
                                                node = "Is this using a popup window: ${Framework.framework == "unity3d"}",
                                                children = emptyList(),
                                            ),
                                        )
                                    },
                                ),
                            )
                        }
                    } else {
                        add(TreeNode("No mediation request", emptyList()))
                    }
                },
        )
    }

    /**
     * Returns the description with start, end and duration leaves. Example: start 1000 and end
     * 3500 give a duration of 2500 ms, which Kotlin's Duration prints as "2.5s"; if end is before
     * start, the duration is negative.
     */
    internal fun timedNode(
        description: String,
        startTime: Long,
        endTime: Long,
    ): TreeNode {
        return TreeNode(
            node = description,
            children =
                listOf(
                    TreeNode("Start time: - ${formatTimestamp(startTime)}", emptyList()),
                    TreeNode("End time: - ${formatTimestamp(endTime)}", emptyList()),
                    TreeNode("Duration - ${(endTime - startTime).milliseconds}", emptyList()),
                ),
        )
    }

    /**
     * Formats through String.format's date-time conversions: hours, minutes, seconds and
     * milliseconds of the given instant.
     */
    internal fun formatTimestamp(timeInMillis: Long): String {
        // Values under one hour get a fixed "00" hour field instead of the hour taken from the
        // instant, so small relative times read as minutes and seconds.
        return if (timeInMillis >= TimeUnit.HOURS.toMillis(1)) {
            String.format(Locale.ENGLISH, "%1\$tH:%1\$tM:%1\$tS.%1\$tL", timeInMillis)
        } else {
            String.format(Locale.ENGLISH, "00:%1\$tM:%1\$tS.%1\$tL", timeInMillis)
        }
    }
}
