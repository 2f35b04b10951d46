/*
 * Checks CaptureScreenService's static helpers, and covers how A11yLite copies an accessibility
 * node tree within depth and node-count bounds. The helpers are the enabled check against the
 * secure accessibility setting, the JS call that opens accessibility settings, and the reading of
 * a page or mail from a snapshot. Trees are built by hand from obtained nodes with shadow
 * children, then snapshotted with A11yLite.of before CaptureScreenService.read sees them.
 */
package com.dorridor.iam.device

import android.content.Context
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureScreenServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Makes a node with an optional view id and text, and attaches each kid in order through the
     * Robolectric shadow.
     */
    private fun node(id: String? = null, text: String? = null, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            viewIdResourceName = id
            this.text = text
            kids.forEach { shadowOf(this).addChild(it) }
        }

    @Test
    fun enabledOnlyWhenSwitchedOnInAccessibility() {
        assertFalse(CaptureScreenService.enabled(ctx))
        // The service counts as enabled when its component appears in the colon-separated list,
        // even after another app's entry and in the fully qualified class form.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Reader:com.dorridor.iam/com.dorridor.iam.device.CaptureScreenService")
        assertTrue(CaptureScreenService.enabled(ctx))
    }

    @Test
    fun jsOpensTheAccessibilitySettings() {
        val host = (ctx as ReactApplication).reactHost as ExpoHost
        // Only the screen kind opens accessibility settings and answers true; an unknown kind
        // answers false.
        assertEquals(true, host.call("IamNative", "openCaptureSettings", """["screen"]"""))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        assertEquals(false, host.call("IamNative", "openCaptureSettings", """["nothing"]"""))
    }

    @Test
    fun readsAPageFromTheAddressBarAndAMailFromItsSubject() {
        // The browser's url_bar inside its toolbar supplies the page; a bare host and path gains
        // https for its link, and that link is the seen key.
        val page = A11yLite.of(node(null, null,
            node("com.android.chrome:id/toolbar", null, node("com.android.chrome:id/url_bar", "example.com/a?b=1")),
            node(null, "Some words")))!!
        val reading = CaptureScreenService.read(page)!!
        assertEquals(ScreenReading("page", "example.com/a?b=1", "https://example.com/a?b=1"), reading)
        assertEquals("https://example.com/a?b=1", reading.seen().key)

        // A search typed into the bar is not a link.
        assertNull(CaptureScreenService.read(A11yLite.of(node("com.android.chrome:id/url_bar", "cheap flights"))!!))
        // The mail app's subject view gives a mail reading, with the subject trimmed and no link.
        val mail = A11yLite.of(node(null, null, node("com.google.android.gm:id/subject_and_folder_view", " Invoice 42 ")))!!
        assertEquals(ScreenReading("mail", "Invoice 42", null), CaptureScreenService.read(mail))
    }

    @Test
    fun snapshotsStopAtTheNodeAndDepthBounds() {
        val deep = node(null, "0", node(null, "1", node(null, "2", node(null, "3"))))
        // With maxDepth 1 the root keeps its child 1, but that child's own children are dropped.
        val cut = A11yLite.of(deep, maxDepth = 1)!!
        assertEquals("1", cut.children.single().text)
        assertTrue(cut.children.single().children.isEmpty())
        val wide = node(null, "root", node(null, "a"), node(null, "b"), node(null, "c"))
        // maxNodes 2 counts the root and its first child, so b and c are left out. A null root
        // gives a null snapshot.
        assertEquals(listOf("a"), A11yLite.of(wide, maxNodes = 2)!!.children.map { it.text })
        assertNull(A11yLite.of(null))
    }
}
