/*
 * Runs the app once under Robolectric, plays both its Dart side and its page, and prints each
 * answer instead of asserting it. The steps are a print, arming downloads, one download of the url
 * property with its toast and request, a cookie flush and what reached Dart.
 */
package com.galteza.galteza

import android.app.DownloadManager
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app under Robolectric and plays its Dart side and page: see the README. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val url = System.getProperty("url", "https://example.org/roll.pdf")
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val dart = activity.flutterEngine.dartExecutor.binaryMessenger
        // An unset title property puts null in the map, which argument reads the same as a missing
        // key, so the default title applies.
        println("print: " + dart.send("galteza/shell", "print", mapOf("title" to System.getProperty("title"))))
        println("armDownloads: " + dart.send("galteza/shell", "armDownloads"))
        // Only http(s) URLs get a session cookie; other schemes run without one.
        if (url.startsWith("http")) CookieManager.getInstance().setCookie(url, "session=1")
        val page = shadowOf(activity).contentView as WebView
        shadowOf(page).downloadListener.onDownloadStart(url, "Mozilla/5.0", null, "application/pdf", 0)
        println("toast: " + ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The guard avoids getRequest(0) when the download enqueued nothing.
        if (downloads.requestCount > 0) shadowOf(downloads.getRequest(0)).run {
            println("request: $uri, title $title, headers ${requestHeaders.map { "${it.first}: ${it.second}" }}, to $destination")
        }
        println("flush: " + dart.send("galteza/cookies", "flush"))
        println("to Dart: ${dart.toDart}")
    }
}
