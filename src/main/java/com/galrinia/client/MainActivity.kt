/*
 * Hosts two WebViews: a start page shown while the remote web app loads, and the web app itself,
 * which replaces the start page once a page finishes without a main-frame error. Both views expose
 * this activity to page scripts as "hostDevice", giving them UDP messaging, preferences, dialogs,
 * full-screen control and device info. Asynchronous results, such as dialog button presses and
 * received UDP packets, are pushed back to the web app through sendDeviceMessage. The start page
 * can come from a zip archive stored as Base64 in preferences, which a background thread downloads
 * again on each onCreate for a later launch. udpInterface is assigned in onCreate before home
 * loads, and onStop and onDestroy close it.
 */
package com.galrinia.client

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.gson.GsonBuilder

import java.util.zip.ZipInputStream

class MainActivity : AppCompatActivity() {
    /**
     * Requested full-screen state. setFullScreen flips it when given null.
     */
    private var fullScreenState = false
    private lateinit var webAppView: WebView
    private lateinit var initWebView: WebView
    private lateinit var udpInterface: UdpInterface
    private val home = "https://webapp.example/app/main.html"
    /**
     * A value of -1 means a load of home is under way, and 0 means its main frame failed.
     * onPageFinished swaps the views only while this is not 0, so goHome resets it to -1 to let a
     * retry reveal webAppView.
     */
    private var appLoadStatus = -1

    @JavascriptInterface
    fun goHome() {
        appLoadStatus = -1
        // JavascriptInterface methods are called on a WebView background thread, so view work is
        // posted to the UI thread.
        runOnUiThread() {
            webAppView.loadUrl(home)
        }
    }

    @JavascriptInterface
    fun getHome(): String {
        return home
    }

    @JavascriptInterface
    fun debugLog(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JavascriptInterface
    fun showToast(toast: String) {
        runOnUiThread() {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun sendUdpMessage(message: String, host: String, port: String) = udpInterface.sendUdpMessage(message, host, portsFromString(port))

    @JavascriptInterface
    fun listenOnUdpPort(port: String) = udpInterface.listenOn(portsFromString(port))

    /**
     * A blank port string is passed on as null rather than parsed.
     */
    @JavascriptInterface
    fun closeUdpPort(port: String) = udpInterface.closePort(if (port.isNotBlank()) portsFromString(port) else null)

    /**
     * Errors are returned to the page as one string, one error per line.
     */
    @JavascriptInterface
    fun getErrors() = udpInterface.getErrors().joinToString("\n")

    @JavascriptInterface
    fun isFullScreen() = fullScreenState

    @JavascriptInterface
    fun setFullScreen(newValue: Boolean?): Boolean {
        // For example, state false with newValue null becomes true, while an explicit value is
        // stored as given.
        fullScreenState = newValue ?: !fullScreenState
        runOnUiThread() {
            WindowCompat.getInsetsController(window, window.decorView).apply {
                val insets = WindowInsetsCompat.Type.systemBars() or
                             WindowInsetsCompat.Type.navigationBars() or
                             WindowInsetsCompat.Type.captionBar() or
                             WindowInsetsCompat.Type.statusBars()
                if (fullScreenState) hide(insets) else show(insets)
            }
        }
        // Returns the new state at once, before the UI thread has applied the inset change.
        return fullScreenState
    }

    @JavascriptInterface
    fun getModel(): String = Build.MODEL

    @JavascriptInterface
    fun getName(): String =
        try {
            // The !! turns a missing setting into an exception, which the catch below turns into
            // an empty string.
            Settings.Global.getString(this.contentResolver, "device_name")!!
        } catch (e: Exception) {
            Log.e("DeviceName", e.toString())
            ""
        }

    @JavascriptInterface
    fun dialog(message: String, title: String, positiveLabel: String, negativeLabel: String) {
        runOnUiThread() {
            // The dialog can't be cancelled by back or an outside touch. The page learns the
            // choice through a "dialog" message whose param is true for positive and false for
            // negative.
            val dlg = AlertDialog.Builder(this).setMessage(message).setCancelable(false)
            if (positiveLabel.isNotBlank())
                dlg.setPositiveButton(positiveLabel) { _, _ -> sendDeviceMessage("dialog", true) }
            if (negativeLabel.isNotBlank())
                dlg.setNegativeButton(negativeLabel) { _, _ -> sendDeviceMessage("dialog", false) }
            if (title.isNotBlank())
                dlg.setTitle(title)
            dlg.show()
        }
    }

    @JavascriptInterface
    fun retrievePreference(key: String) =
        try {
            retrieveStringPreference(this, key)
        } catch (ex: Exception) {
            Log.e("Preference", "Retrieve failed: " + ex)
            ""
        }

    @JavascriptInterface
    fun storePreference(key: String, value: String) {
        try {
            storeStringPreference(this, key, value)
        } catch (ex: Exception) {
            Log.e("Preference", "Store failed: " + ex)
        }
    }

    @JavascriptInterface
    fun info(flags: Int): String {
        // Flags select extra fields: 1 adds memory and 2 adds network data. For example, flags 3
        // adds both, and 0 returns only these three strings, all as a JSON object.
        val deviceInfo = mutableMapOf<String, Any>(
            "deviceName" to getName(),
            "modelName" to getModel(),
            "versionName" to version())

        if (flags and 1 != 0) {
            try {
                val memoryInfo = ActivityManager.MemoryInfo()
                (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
                // Both values are in bytes. A failure only leaves the two keys out.
                deviceInfo["totalMemory"] = memoryInfo.totalMem
                deviceInfo["freeMemory"] = memoryInfo.availMem
            } catch (e: Exception) {
                Log.e("MemoryInfo", e.toString())
            }
        }

        if (flags and 2 != 0) {
            val networkInfo = udpInterface.networkInfo()
            // Without network info each of these keys holds an empty string.
            deviceInfo["ipAddress"] = networkInfo?.ipAddress?.hostAddress ?: ""
            deviceInfo["gateway"] = networkInfo?.gateway?.hostAddress ?: ""
            deviceInfo["broadcast"] = networkInfo?.broadcastAddress ?: ""
        }

        return GsonBuilder().create().toJson(deviceInfo)
    }

    @JavascriptInterface
    fun version(): String = try {
        // versionName is nullable. The !! throws on null, which the catch below turns into an
        // empty string.
        packageManager.getPackageInfo(packageName, 0).versionName!!
    } catch (ex: Exception) {
        Log.e("Version", "Cannot access package version: " + ex)
        ""
    }

    @JavascriptInterface
    fun exit() = finishAndRemoveTask()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Pads the root view by the system bar insets so that content stays clear of the bars
        // under edge-to-edge.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }


        initWebView = findViewById<WebView>(R.id.initWebView)
        setupWebView(initWebView)

        // Replaces the plain client set by setupWebView.
        initWebView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures fall back to the bundled asset page, and subresource
                // errors are ignored.
                if (!request.isForMainFrame) return
                Log.e("InitPage", "Request error: " + error.description)
                initWebView.loadUrl("file:///android_asset/index.html")
            }
        }

        // Holds the decoded archive bytes or null. On any decoding error the stored preference is
        // cleared, so the next launch does not hit the same error.
        val customInitPageArchive = try {
            val pref = retrieveStringPreference(this, "initPageArchive")
            if (pref.isNotBlank()) {
                val data = Base64.decode(pref, Base64.DEFAULT)
                if (data != null) {
                    val zipStream = ZipInputStream(data.inputStream())
                    // This client replaces the fallback client above, so errors on the archive
                    // page don't trigger the asset reload.
                    initWebView.webViewClient = CustomWebViewClient(zipStream)
                }
                data
            } else null
        } catch (ex: Exception) {
            Log.e("InitPage", "Load error: " + ex)
            storeStringPreference(this, "initPageArchive", "")
            null
        }

        initWebView.loadUrl((if (customInitPageArchive != null) "zip" else "file") + ":///android_asset/index.html")
        // The downloaded archive is only stored, so it takes effect on a later onCreate.
        checkInitPagePackage()


        // Every received packet is forwarded to the web app as a "udp" device message.
        udpInterface = UdpInterface(this) { port, from, message ->
            sendDeviceMessage("udp", UdpPacket(message, from, port))
        }


        webAppView = findViewById<WebView>(R.id.webAppView)
        setupWebView(webAppView)

        webAppView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                if (!request.isForMainFrame) return
                // Escape backslashes, backticks and substitutions for a JS template string
                val escapedDescription = error.description.toString()
                    .replace("\\", "\\\\").replace("`", "\\`").replace("\$", "\\\$")
                // The failure is reported on the start page, which stays visible because
                // appLoadStatus 0 stops onPageFinished from swapping the views.
                initWebView.evaluateJavascript("loadFailed(`" + escapedDescription + "`);", null)
                appLoadStatus = 0
            }

            // hostDevice stays with the web app's own site; other pages open in the browser
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.url.host == Uri.parse(home).host) return false
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // onPageFinished also fires after a failed load, hence this check.
                if (appLoadStatus != 0) {
                    webAppView.visibility = View.VISIBLE
                    initWebView.visibility = View.INVISIBLE
                }
            }
        }


        // Runs after webAppView's client is set, so the first load's errors and finish events are
        // handled.
        goHome()
    }

    private fun setupWebView(webView: WebView) {
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.databaseEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true
        webView.settings.domStorageEnabled = true
        webView.settings.displayZoomControls = false

        if (BuildConfig.DEBUG) {
            // This switch is process-wide and covers both views.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Both views get the same activity instance, so state such as fullScreenState and
        // appLoadStatus is shared between them.
        webView.addJavascriptInterface(this, "hostDevice")
        webView.webChromeClient = WebChromeClient()
    }

    private fun checkInitPagePackage() {
        try {
            // The download runs off the main thread. A failure is logged and leaves the previously
            // stored archive in place.
            Thread {
                try {
                    val archive = downloadFile("https://webapp.example/assets/android.zip")
                    // Stored as Base64 text, which onCreate decodes back into a zip stream.
                    storeStringPreference(this, "initPageArchive", Base64.encodeToString(archive, Base64.DEFAULT))
                } catch (ex: Exception) {
                    Log.e("InitPage", "Sync update error: " + ex)
                }
            }.start()
        } catch (ex: Exception) {
            Log.e("InitPage", "Async update error: " + ex)
        }
    }

    private fun sendDeviceMessage(op: String, param: Any) {
        runOnUiThread() {
            // Builds a template string holding {"op": ..., "param": ...}. For example, a positive
            // dialog press yields {"op": "dialog", "param": true}, which the page's
            // handleDeviceMessage receives as text.
            webAppView.post() {
                val json =
                    GsonBuilder().create().toJson(param)
                        .replace("\\", "\\\\").replace("`", "\\`").replace("\$", "\\\$")    // Disable JS template string substitutions
                webAppView.evaluateJavascript("handleDeviceMessage(`{\"op\": \"" + op + "\", \"param\": " + json + "}`);", null)
            }
        }
    }

    override fun onStop() {
        // onDestroy calls close again, since it can run after onStop.
        udpInterface.close()
        super.onStop()
    }

    override fun onDestroy() {
        udpInterface.close()
        super.onDestroy()
    }

}
