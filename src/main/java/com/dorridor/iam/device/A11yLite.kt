package com.dorridor.iam.device

import android.view.accessibility.AccessibilityNodeInfo

/**
 * A plain snapshot of an accessibility node and its subtree, safe to keep after the live nodes
 * are gone. [key] tells the same on-screen view apart across reads.
 */
class A11yLite(
    val key: Int,
    val id: String?,
    val text: String?,
    val label: String?,
    val clickable: Boolean,
    val children: List<A11yLite>,
) {
    companion object {
        /** Snapshots [root], at most [maxNodes] nodes and [maxDepth] levels deep; null for no root. */
        fun of(
            root: AccessibilityNodeInfo?,
            maxNodes: Int = MeetingRules.MAX_NODES,
            maxDepth: Int = MeetingRules.MAX_DEPTH,
        ): A11yLite? {
            var left = maxNodes
            fun read(n: AccessibilityNodeInfo, depth: Int): A11yLite {
                left--
                val kids = ArrayList<A11yLite>()
                if (depth < maxDepth) for (i in 0 until n.childCount) {
                    if (left <= 0) break
                    val child = n.getChild(i) ?: continue
                    kids += read(child, depth + 1)
                }
                return A11yLite(
                    n.hashCode(), n.viewIdResourceName, n.text?.toString(),
                    n.contentDescription?.toString(), n.isClickable, kids,
                )
            }
            return root?.let { read(it, 0) }
        }
    }
}

/** One caption line read off a caption region: the speaker when one is shown, and the words. */
data class CaptionEntryRead(val name: String?, val words: String, val key: Int)
