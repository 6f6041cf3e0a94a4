/*
 * Connects a Flutter app to the WebView in its own view tree over two method channels. The cookies
 * channel flushes CookieManager state when asked. The shell channel either prints the current page
 * or installs a download listener on the WebView. Both features search the window's decor view for
 * the WebView on every call, so they report false while no WebView is attached. Downloads are
 * handed to DownloadManager only after Flutter calls armDownloads.
 */
package com.galteza.galteza

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Assigned in configureFlutterEngine, and read by the download listener to notify Flutter; it
     * is null until the engine is configured.
     */
    private var shell: MethodChannel? = null
    /**
     * Once true, armDownloads returns true at once, without looking up the WebView again.
     */
    private var downloadsArmed = false

    /** Depth-first search of the view tree for a WebView. */
    private fun findWebView(v: View?): WebView? {
        if (v is WebView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                // Returns the first match in pre-order, so with several WebViews the one reached
                // first through child index order wins.
                findWebView(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    /**
     * The search is repeated on every call, and returns null when there is no window or no WebView
     * in the tree.
     */
    private fun webView(): WebView? = findWebView(window?.decorView)

    /**
     * Send the open page to the OS print service as an A4 job, optionally
     * in landscape and monochrome.
     */
    private fun printPage(jobName: String, landscape: Boolean, mono: Boolean): Boolean {
        val wv = webView() ?: return false
        val pm = getSystemService(PRINT_SERVICE) as? PrintManager ?: return false
        // asLandscape swaps the A4 width and height.
        val size = if (landscape) PrintAttributes.MediaSize.ISO_A4.asLandscape()
                   else PrintAttributes.MediaSize.ISO_A4
        val color = if (mono) PrintAttributes.COLOR_MODE_MONOCHROME else PrintAttributes.COLOR_MODE_COLOR
        // Any exception from the print framework reaches Flutter as false instead of an error on
        // the channel.
        return try {
            pm.print(
                jobName,
                wv.createPrintDocumentAdapter(jobName),
                PrintAttributes.Builder()
                    .setMediaSize(size)
                    .setColorMode(color)
                    .build(),
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Route the WebView's downloads to the Android DownloadManager, saving
     * them into the public Downloads directory.
     */
    private fun armDownloads(): Boolean {
        if (downloadsArmed) return true
        val wv = webView() ?: return false
        // The ignored last parameter is the content length.
        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                val fileName =
                    URLUtil.guessFileName(url, contentDisposition, mimeType)
                val request = DownloadManager.Request(Uri.parse(url))
                // Forwarding the page's cookies and user agent lets DownloadManager fetch files
                // that depend on the WebView's session.
                CookieManager.getInstance().getCookie(url)?.let {
                    request.addRequestHeader("Cookie", it)
                }
                userAgent?.takeIf { it.isNotEmpty() }?.let {
                    request.addRequestHeader("User-Agent", it)
                }
                request.setMimeType(mimeType)
                request.setTitle(fileName)
                request.setDescription("হাজিরখাতা")
                request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // The guessed name is used both as the notification title and as the file name in
                // the public Downloads directory.
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, fileName
                )
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                Toast.makeText(this, "ডাউনলোড শুরু হয়েছে — $fileName", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this, "ফাইলটি নামানো গেল না", Toast.LENGTH_LONG).show()
            }

            // Notify the Flutter side, also when enqueuing failed.
            shell?.invokeMethod("downloadStarted", null)
        }
        downloadsArmed = true
        return true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Lets Flutter flush WebView cookies to persistent storage.
        MethodChannel(messenger, "galteza/cookies")
            .setMethodCallHandler { call, result ->
                if (call.method == "flush") {
                    // Writes the in-memory cookies to storage, so a session can survive the
                    // process being killed.
                    CookieManager.getInstance().flush()
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }

        // System-print + downloads bridge.
        shell = MethodChannel(messenger, "galteza/shell").also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "print" -> {
                        // Missing arguments fall back to defaults: the fixed title string,
                        // portrait and colour. Flutter receives printPage's Boolean, which tells
                        // it whether the job reached the print service.
                        val title = call.argument<String>("title") ?: "হাজিরখাতা"
                        val landscape = call.argument<Boolean>("landscape") ?: false
                        val mono = call.argument<Boolean>("mono") ?: false
                        result.success(printPage(title, landscape, mono))
                    }
                    "armDownloads" -> result.success(armDownloads())
                    else -> result.notImplemented()
                }
            }
        }
    }
}
