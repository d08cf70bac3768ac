/*
 * Holds shared helpers and tests for how MainActivity starts. launchMainActivity goes through the
 * package's launcher intent, while request and loadError build minimal WebView request and error
 * objects so tests can call a WebViewClient's callbacks by hand. The start view shows the bundled
 * page while the web app view loads HOME hidden. The tests drive onPageFinished and
 * onReceivedError themselves to check which view ends up visible and what error text reaches the
 * start page. Links that leave the site are expected to open an outside activity.
 */
package com.galrinia.client

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val HOME = "https://webapp.example/app/main.html"

/** Starts MainActivity from the manifest's launcher intent, as the launcher does. */
fun launchMainActivity(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // Going through the launcher intent also checks that the manifest points the launcher at
    // MainActivity; setup runs create, start and resume.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun MainActivity.initWebView(): WebView = findViewById(R.id.initWebView)

fun MainActivity.webAppView(): WebView = findViewById(R.id.webAppView)

/**
 * mainFrame defaults to true, so the request counts as a page load. Passing false makes it a
 * subresource, whose failure should not count as a failed start.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun loadError(description: String) = object : WebResourceError() {
    // The error code is fixed at a host lookup failure; only the description varies between tests.
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = description
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsMainActivity() {
        val activity = launchMainActivity()
        val initWebView = activity.initWebView()
        val webAppView = activity.webAppView()
        assertEquals("file:///android_asset/index.html", shadowOf(initWebView).lastLoadedUrl)
        assertEquals(HOME, shadowOf(webAppView).lastLoadedUrl)
        // Both views get the activity itself as the hostDevice interface, so page code talks to
        // the same object whichever view it runs in.
        assertSame(activity, shadowOf(initWebView).getJavascriptInterface("hostDevice"))
        assertSame(activity, shadowOf(webAppView).getJavascriptInterface("hostDevice"))
        // The web app view stays invisible until onPageFinished, which keeps the start page in
        // front while HOME loads.
        assertEquals(View.INVISIBLE, webAppView.visibility)

        shadowOf(webAppView).webViewClient.onPageFinished(webAppView, HOME)
        assertEquals(View.VISIBLE, webAppView.visibility)
        assertEquals(View.INVISIBLE, initWebView.visibility)
    }

    @Test
    fun loadErrorShowsEscapedMessageOnStartPage() {
        val activity = launchMainActivity()
        val initWebView = activity.initWebView()
        val webAppView = activity.webAppView()
        val client = shadowOf(webAppView).webViewClient

        // The description holds a backtick, a backslash and a template substitution. The expected
        // call escapes each with a backslash, so the text stays one literal inside the template
        // string passed to loadFailed.
        client.onReceivedError(webAppView, request(HOME), loadError("a`b\\c\${d}"))
        assertEquals("loadFailed(`a\\`b\\\\c\\\${d}`);", shadowOf(initWebView).lastEvaluatedJavascript)

        // After a main-frame error, a finished load must not reveal the web app, so the start page
        // stays in front.
        client.onPageFinished(webAppView, HOME)
        assertEquals(View.INVISIBLE, webAppView.visibility)
        assertEquals(View.VISIBLE, initWebView.visibility)
    }

    @Test
    fun failedSubresourceLeavesTheWebAppShown() {
        val activity = launchMainActivity()
        val webAppView = activity.webAppView()
        val client = shadowOf(webAppView).webViewClient
        // A failed request that is not for the main frame sends nothing to the start page, and the
        // web app still shows once its page finishes.
        client.onReceivedError(webAppView, request("https://webapp.example/favicon.ico", false), loadError("not found"))
        assertNull(shadowOf(activity.initWebView()).lastEvaluatedJavascript)
        client.onPageFinished(webAppView, HOME)
        assertEquals(View.VISIBLE, webAppView.visibility)
    }

    @Test
    fun pagesOutsideTheSiteOpenInTheBrowser() {
        val activity = launchMainActivity()
        val webAppView = activity.webAppView()
        val client = shadowOf(webAppView).webViewClient
        // A page on the same host returns false, which lets the WebView load it, and starts
        // nothing. Another host returns true and opens an ACTION_VIEW intent for that URL.
        assertFalse(client.shouldOverrideUrlLoading(webAppView, request("https://webapp.example/app/settings.html")))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webAppView, request("https://elsewhere.example/page")))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://elsewhere.example/page", browser.dataString)
    }
}
