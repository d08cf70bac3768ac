/*
 * Standalone helpers that parse port lists, download a URL into memory, store strings in one
 * private preferences file, read assets and look up MIME types. None of them keeps state between
 * calls.
 */
package com.galrinia.client

import android.content.Context
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Parses comma-separated ports and inclusive ranges, so "5000-5002, 6000" gives 5000, 5001, 5002
 * and 6000. The set merges duplicates and keeps first-seen order. A reversed range such as "10-5"
 * adds nothing, and non-numbers throw NumberFormatException.
 */
fun portsFromString(str: String): Array<Int> {
    val ints = mutableSetOf<Int>()
    for (s in str.split(",")) {
        val range = s.split("-")
        if (range.size > 2) throw IllegalArgumentException("Invalid ports syntax")
        val from = range[0].trim().toInt()
        val to = if (range.size > 1) range[1].trim().toInt() else from
        for (i in from..to) {
            ints.add(i)
        }
    }
    return ints.toTypedArray()
}

/**
 * Reads the whole response body into memory. An HTTP error status makes inputStream throw, and
 * disconnect runs in either case.
 */
fun downloadFile(strUrl: String): ByteArray {
    val url = URL(strUrl)
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    // No request body: doOutput would make HttpURLConnection switch the GET to a POST.
    connection.doOutput = false
    connection.connect()
    try {
        val inputStream = connection.inputStream
        val byteArrayOutputStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
            val len = inputStream.read(buffer)
            // read returns -1 at the end of the stream, and a result of 0 is also treated as the
            // end.
            if (len <= 0) {
                break
            }
            byteArrayOutputStream.write(buffer, 0, len)
        }
        inputStream.close()
        return byteArrayOutputStream.toByteArray()
    } finally {
        connection.disconnect()
    }
}

// Store a preference
fun storeStringPreference(context: Context, key: String, data: String) {
    // Get SharedPreferences instance
    val sharedPreferences = context.getSharedPreferences("GalriNiaClient", Context.MODE_PRIVATE)
    // Get SharedPreferences Editor
    val editor = sharedPreferences.edit()
    editor.putString(key, data)
    // apply saves in the background, so a read right after sees the new value in memory even if
    // the disk write has not finished.
    editor.apply()
}

fun retrieveStringPreference(context: Context, key: String): String {
    // Get SharedPreferences instance
    val sharedPreferences = context.getSharedPreferences("GalriNiaClient", Context.MODE_PRIVATE)
    // A missing key reads as an empty string, the same as a stored empty value.
    return sharedPreferences.getString(key, "") ?: ""
}

fun loadFileFromAssets(context: Context, filename: String): ByteArray {
    // Open the file from assets folder
    val inputStream = context.assets.open(filename)

    // Read file contents into a byte array
    val size = inputStream.available()
    // The array is sized from available(), and readFully then fills exactly that many bytes or
    // throws EOFException.
    val buffer = ByteArray(size)
    DataInputStream(inputStream).readFully(buffer)
    inputStream.close()

    return buffer
}

// Unknown extensions are served as binary data
fun getMimeType(extension: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
