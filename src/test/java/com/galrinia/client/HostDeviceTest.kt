/*
 * Drives the JavaScript-facing methods of MainActivity through the same object the page gets under
 * the name hostDevice. It checks going home, toasts and logs, dialogs, full-screen state, device
 * and network info, preferences and exit. Each test gets a freshly launched activity from the
 * field initializers, so any state, such as a preference or the full-screen flag, is set within a
 * test before it is read. Replies to the page are read as the last JavaScript the web app view
 * evaluated, after the main looper has been idled.
 */
package com.galrinia.client

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress

/** The hostDevice object that the page sees, as MainActivity hands it to its WebViews. */
fun MainActivity.hostDevice() = shadowOf(webAppView()).getJavascriptInterface("hostDevice") as MainActivity

/** The last message that the app sent the page, once the main looper has run. */
fun MainActivity.lastDeviceMessage(): String? {
    // Replies may be posted to the main thread, so the looper is drained first; without this the
    // previous message, or null, would be read instead.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(webAppView()).lastEvaluatedJavascript
}

/**
 * Builds the exact call the tests expect for a reply. op is quoted, but param goes in as raw JSON,
 * so callers pass true, false or an object literal rather than a quoted string.
 */
fun deviceMessage(op: String, param: String) = "handleDeviceMessage(`{\"op\": \"$op\", \"param\": $param}`);"

@RunWith(RobolectricTestRunner::class)
class HostDeviceTest {
    /**
     * JUnit makes a new instance for every test method, so each test launches its own activity;
     * hostDevice is that same activity reached through the registered interface.
     */
    private val activity = launchMainActivity()
    private val hostDevice = activity.hostDevice()

    @Test
    fun goHomeReloadsTheWebAppAfterAFailedLoad() {
        val webAppView = activity.webAppView()
        val client = shadowOf(webAppView).webViewClient
        // Reporting a main-frame error for HOME and then showing a blank page simulates a failed
        // start, so goHome has to load HOME again rather than find it already current.
        client.onReceivedError(webAppView, request(HOME), loadError("offline"))
        webAppView.loadUrl("about:blank")

        hostDevice.goHome()
        assertEquals(HOME, shadowOf(webAppView).lastLoadedUrl)
        // Robolectric does not run a real page load, so onPageFinished is called by hand; the web
        // app view is expected to become visible only after it.
        client.onPageFinished(webAppView, HOME)
        assertEquals(View.VISIBLE, webAppView.visibility)
        assertEquals(HOME, hostDevice.getHome())
    }

    @Test
    fun showToastAndDebugLog() {
        hostDevice.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        // debugLog is expected to log at debug level under the tag the page passes, so exactly one
        // entry is looked for under that tag.
        hostDevice.debugLog("PageTag", "page message")
        val log = ShadowLog.getLogsForTag("PageTag").single()
        assertEquals(Log.DEBUG, log.type)
        assertEquals("page message", log.msg)
    }

    private fun latestDialog(): AlertDialog {
        // The dialog may be built in a posted task, so the looper is drained before the latest
        // dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun dialogSendsTheButtonPressed() {
        hostDevice.dialog("Delete?", "Confirm", "Yes", "No")
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Confirm", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button reports true and the negative button reports false, each as a dialog
        // message to the page.
        assertEquals(deviceMessage("dialog", "true"), activity.lastDeviceMessage())

        hostDevice.dialog("Delete?", "Confirm", "Yes", "No")
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(deviceMessage("dialog", "false"), activity.lastDeviceMessage())
    }

    @Test
    fun dialogLeavesOutBlankButtonsAndTitle() {
        // A title of only a space and an empty positive label both count as blank. The test
        // expects that button hidden and the title panel gone, while the non-blank negative label
        // stays shown.
        hostDevice.dialog("Done", " ", "", "Close")
        val dialog = latestDialog()
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(androidx.appcompat.R.id.topPanel)!!.visibility)
    }

    @Test
    fun setFullScreenSetsAndToggles() {
        // setFullScreen returns the resulting state. An explicit value sets it, and null flips it,
        // so a null call made after false gives true.
        assertTrue(hostDevice.setFullScreen(true))
        assertTrue(hostDevice.isFullScreen())
        assertFalse(hostDevice.setFullScreen(false))
        assertFalse(hostDevice.isFullScreen())
        assertTrue(hostDevice.setFullScreen(null))
        assertTrue(hostDevice.isFullScreen())
    }

    @Test
    fun deviceInfo() {
        assertEquals(Build.MODEL, hostDevice.getModel())
        // With no device_name setting, the name is the empty string, not null.
        assertEquals("", hostDevice.getName())
        Settings.Global.putString(activity.contentResolver, "device_name", "Hall tablet")
        assertEquals("Hall tablet", hostDevice.getName())
        assertEquals("1.0", hostDevice.version())

        // Level 0 asks for the basic set, which has exactly these three keys and no memory or
        // network fields.
        val basic = JsonParser.parseString(hostDevice.info(0)).asJsonObject
        assertEquals(setOf("deviceName", "modelName", "versionName"), basic.keySet())
        assertEquals("Hall tablet", basic["deviceName"].asString)
        assertEquals("1.0", basic["versionName"].asString)
    }

    @Test
    fun deviceInfoWithMemoryAndNetwork() {
        // Fixed numbers, 4096 total and 1024 available, are expected back unchanged in info(1) as
        // totalMemory and freeMemory.
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 4096; availMem = 1024 })
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A default route with a gateway, a plain subnet route, a loopback address and a /24
        // address. info(2) is expected to skip the loopback address, take the gateway from the
        // default route, and give the /24 broadcast, whose last byte is 255.
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.activeNetwork, LinkProperties().apply {
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1")))
            addRoute(RouteInfo(IpPrefix("192.0.2.0/24")))
            addLinkAddress(LinkAddress("127.0.0.1/8"))
            addLinkAddress(LinkAddress("192.0.2.15/24"))
        })

        // Levels 1 and 2 are separate: memory info has no network fields, and network info has no
        // memory fields.
        val memory = JsonParser.parseString(hostDevice.info(1)).asJsonObject
        assertEquals(4096, memory["totalMemory"].asLong)
        assertEquals(1024, memory["freeMemory"].asLong)
        assertNull(memory["ipAddress"])

        val network = JsonParser.parseString(hostDevice.info(2)).asJsonObject
        assertNull(network["totalMemory"])
        assertEquals("192.0.2.15", network["ipAddress"].asString)
        assertEquals("192.0.2.1", network["gateway"].asString)
        assertEquals("192.0.2.255", network["broadcast"].asString)
    }

    @Test
    fun preferences() {
        hostDevice.storePreference("theme", "dark")
        assertEquals("dark", hostDevice.retrievePreference("theme"))
        // An unknown key gives the empty string.
        assertEquals("", hostDevice.retrievePreference("never stored"))
    }

    @Test
    fun exitFinishesTheActivity() {
        // exit only has to start finishing the activity, so isFinishing is checked rather than
        // destruction.
        hostDevice.exit()
        assertTrue(activity.isFinishing)
    }
}
