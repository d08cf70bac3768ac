/*
 * Serves WebView requests from an in-memory copy of a zip archive. The constructor reads every
 * entry into a map keyed by entry name, and shouldInterceptRequest answers each request by its
 * last path segment, with a MIME type chosen from the file extension.
 */
package com.galrinia.client

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream

class CustomWebViewClient(zipInputStream: ZipInputStream): WebViewClient() {
    /**
     * Holds the whole archive in memory; a later entry with a duplicate name overwrites the
     * earlier one.
     */
    private val files = mutableMapOf<String, ByteArray>()

    init {
        var entry = zipInputStream.getNextEntry()
        while (entry != null) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var len: Int
            // read returns -1 at the end of the current entry, which ends this loop.
            while (zipInputStream.read(buffer).also { len = it } > 0) {
                byteArrayOutputStream.write(buffer, 0, len)
            }
            files[entry.name] = byteArrayOutputStream.toByteArray()
            entry = zipInputStream.getNextEntry()
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        try {
            // Only the last segment is used, so a request for /img/logo.png looks up key logo.png
            // and never matches an entry stored as img/logo.png.
            val path = request.url.lastPathSegment
            if (path != null) {
                var data = files[path]
                if(data == null) {
                    // Not in the archive: fall back to the bundled assets
                    data = loadFileFromAssets(view.context, path)
                }

                // A name without a dot gives an empty extension; index.HTML gives html.
                val fileExtension = path.substringAfterLast(".", "").lowercase()
                val mimeType = getMimeType(fileExtension)
                val encoding = if(mimeType.startsWith("text/")) "UTF-8" else "binary"
                return WebResourceResponse(mimeType, encoding, ByteArrayInputStream(data))
            }
        }catch (ex: Exception) {
            Log.e("InitPage", "Intercept Error: $ex")
        }
        // Reached when the URL has no last segment or an exception was caught.
        return super.shouldInterceptRequest(view, request)
    }

}
