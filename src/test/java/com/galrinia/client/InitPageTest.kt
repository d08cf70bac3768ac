/*
 * Checks how the start page can come from a zip archive stored Base64-encoded in the
 * initPageArchive preference instead of from the bundled assets. A local HTTP server shows that
 * downloadFile returns exactly the bytes that were served. The other tests store an archive before
 * launching the activity, then call the start view's WebViewClient directly to see what each zip
 * URL resolves to. An archive that cannot be read is expected to be erased, with the bundled page
 * loaded in its place.
 */
package com.galrinia.client

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class InitPageTest {
    private val page = "<p>From the archive</p>".toByteArray()
    /**
     * Small binary content with a zero byte, used to check that image data is served byte for
     * byte.
     */
    private val logo = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0, 1)

    /**
     * Builds an in-memory zip with one entry per pair, in order. use closes the stream, so the
     * zip's closing records are written before the bytes are taken.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, data) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(data)
            }
        }
        return bytes.toByteArray()
    }

    private fun startWithArchive(archive: String): MainActivity {
        storeStringPreference(RuntimeEnvironment.getApplication(), "initPageArchive", archive)
        return launchMainActivity()
    }

    @Test
    fun downloadFileReturnsWhatTheServerSends() {
        val archive = zip("index.html" to page)
        // Port 0 lets the system pick a free port, which is read back through server.address;
        // finally stops the server even if the assertion fails.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/assets/android.zip") { exchange ->
            exchange.sendResponseHeaders(200, archive.size.toLong())
            exchange.responseBody.use { it.write(archive) }
        }
        server.start()
        try {
            assertArrayEquals(archive, downloadFile("http://127.0.0.1:${server.address.port}/assets/android.zip"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun startPageIsServedFromTheArchive() {
        // The preference must be stored before launch, since the test expects the archive to be
        // read when the activity starts.
        val activity = startWithArchive(Base64.encodeToString(zip("index.html" to page, "logo.png" to logo), Base64.DEFAULT))
        val initWebView = activity.initWebView()
        assertEquals("zip:///android_asset/index.html", shadowOf(initWebView).lastLoadedUrl)
        val client = shadowOf(initWebView).webViewClient as CustomWebViewClient

        val index = client.shouldInterceptRequest(initWebView, request("zip:///android_asset/index.html"))!!
        assertEquals("text/html", index.mimeType)
        assertEquals("UTF-8", index.encoding)
        assertArrayEquals(page, index.data.readBytes())

        // The request path has an img folder, but the archive holds logo.png at its root, so the
        // test expects lookup by file name alone. Images come back with the encoding binary and
        // HTML with UTF-8.
        val image = client.shouldInterceptRequest(initWebView, request("zip:///android_asset/img/logo.png"))!!
        assertEquals("image/png", image.mimeType)
        assertEquals("binary", image.encoding)
        assertArrayEquals(logo, image.data.readBytes())
    }

    @Test
    fun namesMissingFromTheArchiveComeFromAssetsElseDefaultHandling() {
        val activity = startWithArchive(Base64.encodeToString(zip("logo.png" to logo), Base64.DEFAULT))
        val initWebView = activity.initWebView()
        val client = shadowOf(initWebView).webViewClient

        val index = client.shouldInterceptRequest(initWebView, request("zip:///android_asset/index.html"))!!
        // index.html is absent from this archive, so its content must equal the bundled asset. A
        // name found in neither place gives null, which leaves the request to the WebView's own
        // handling.
        assertArrayEquals(activity.assets.open("index.html").readBytes(), index.data.readBytes())
        assertNull(client.shouldInterceptRequest(initWebView, request("zip:///android_asset/missing.js")))
    }

    @Test
    fun brokenArchiveIsClearedAndTheBundledPageShown() {
        // Text that is not valid Base64 makes the start view load the bundled page by file URL and
        // resets the stored preference to the empty string.
        val activity = startWithArchive("not base64!")
        assertEquals("file:///android_asset/index.html", shadowOf(activity.initWebView()).lastLoadedUrl)
        assertEquals("", retrieveStringPreference(activity, "initPageArchive"))
    }
}
