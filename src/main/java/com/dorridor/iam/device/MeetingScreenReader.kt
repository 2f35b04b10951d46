package com.dorridor.iam.device

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Reads a call app's windows through [CaptureScreenService]: its caption region and lines, and
 * its captions control, which it can press. Main thread.
 */
object MeetingScreenReader {
    /** One read of a call's window: whether a caption region was found, and its last entries. */
    class Read(val region: Boolean, val entries: List<CaptionEntryRead>)

    /** The call app followed, and by which screen service; a new service is followed anew. */
    private var followed: String? = null
    private var followedBy: CaptureScreenService? = null

    /** Follows the capture's call app, or nothing when no capture runs. */
    fun refollow() {
        followed = CaptureButtonService.instance?.meeting?.session?.app
        followedBy = CaptureScreenService.instance
    }

    fun following(pkg: String): Boolean =
        followed == pkg && followedBy != null && followedBy === CaptureScreenService.instance

    /** Any window of [pkg] on screen (a call in picture-in-picture counts). */
    fun shown(pkg: String): Boolean = roots(pkg).isNotEmpty()

    /** [pkg] is the active window. */
    fun inFront(pkg: String): Boolean {
        val svc = CaptureScreenService.instance ?: return false
        return try { svc.rootInActiveWindow?.packageName?.toString() == pkg } catch (_: Exception) { false }
    }

    /** The call's captions now; null when no window of [pkg] can be read. */
    fun read(pkg: String): Read? {
        val roots = roots(pkg)
        if (roots.isEmpty()) return null
        for (r in roots) {
            val region = A11yLite.of(r)?.let(::region) ?: continue
            return Read(true, CaptionReader.entries(region).takeLast(MeetingRules.MAX_ENTRIES))
        }
        return Read(false, emptyList())
    }

    /** Whether captions show, and the control that turns them on when they are off. */
    fun captions(pkg: String): Pair<CaptionsLook, AccessibilityNodeInfo?>? {
        val roots = roots(pkg)
        if (roots.isEmpty()) return null
        if (roots.any { A11yLite.of(it)?.let(::region) != null }) return CaptionsLook.ON to null
        val cc = roots.firstNotNullOfOrNull(::control)
        return if (cc != null) CaptionsLook.OFF to cc else CaptionsLook.NONE to null
    }

    /** Clicks [cc], or its nearest clickable parent. */
    fun press(cc: AccessibilityNodeInfo): Boolean {
        var n: AccessibilityNodeInfo? = cc
        while (n != null && !n.isClickable) n = n.parent
        return try { n?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true } catch (_: Exception) { false }
    }

    /** Presses the call's captions on; false when no such control shows. */
    fun turnOn(pkg: String): Boolean {
        val (look, cc) = captions(pkg) ?: return false
        return look == CaptionsLook.OFF && cc != null && press(cc)
    }

    /** The roots of [pkg]'s windows, the active one included; none for an app that is never read. */
    private fun roots(pkg: String): List<AccessibilityNodeInfo> {
        val svc = CaptureScreenService.instance ?: return emptyList()
        if (pkg !in MeetingApps.PACKAGES || pkg in CaptureStore.neverRead(svc)) return emptyList()
        val all = try { svc.windows.mapNotNull { it.root } + listOfNotNull(svc.rootInActiveWindow) }
            catch (_: Exception) { emptyList() }
        return all.filter { it.packageName?.toString() == pkg }
    }

    /** The first caption region in [tree]: by its view id, or by its label. */
    private fun region(tree: A11yLite): A11yLite? {
        if (CaptionReader.isRegionId(tree.id) || CaptionReader.isRegionLabel(tree.label)) return tree
        return tree.children.firstNotNullOfOrNull(::region)
    }

    /** A control offering to turn captions on, or else a captions toggle that is off. */
    private fun control(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        var left = MeetingRules.MAX_NODES
        var toggle: AccessibilityNodeInfo? = null
        fun walk(n: AccessibilityNodeInfo, depth: Int): AccessibilityNodeInfo? {
            if (left-- <= 0) return null
            val label = (n.contentDescription ?: n.text)?.toString()
            if (CaptionReader.isTurnOnLabel(label)) return n
            if (toggle == null && n.isCheckable && !n.isChecked && CaptionReader.isCaptionsControl(label)) toggle = n
            if (depth < MeetingRules.MAX_DEPTH) for (i in 0 until n.childCount) {
                val found = n.getChild(i)?.let { walk(it, depth + 1) }
                if (found != null) return found
            }
            return null
        }
        return walk(root, 0) ?: toggle
    }
}
