/*
 * Drives MainActivity's method channels under Robolectric as its Dart side would, through the
 * in-memory messenger's send, and checks each answer. Printing is observed through the Printer
 * shadow, which records each job instead of reaching a print service. Downloads are observed
 * through the shadowed DownloadManager, the latest toast and the messenger's toDart list. Each
 * test gets a freshly set-up activity whose content view is a WebView, and swaps in a plain View
 * to check the false answers.
 */
package com.galteza.galteza

import android.app.DownloadManager
import android.print.PrintAttributes
import android.print.PrintAttributes.MediaSize.ISO_A4
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import io.flutter.plugin.common.MethodChannel.NotImplemented
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Listing Printer in Config makes Robolectric route every PrintManager.print in this class to it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.Printer::class])
class MainActivityTest {
    /** Records the jobs that reach the print service, which Robolectric lacks. */
    @Implements(PrintManager::class)
    class Printer {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes): PrintJob? {
            // Only the name, media size and colour mode are kept, so assertions can compare plain
            // lists; the adapter is ignored.
            jobs += listOf(name, attributes.mediaSize, attributes.colorMode)
            return null
        }

        /**
         * The list lives in the companion, so jobs outlive the test that made them and must be
         * cleared before checking.
         */
        companion object { val jobs = mutableListOf<List<Any?>>() }
    }

    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val dart = activity.flutterEngine.dartExecutor.binaryMessenger

    @Test
    fun cookiesFlushAndUnknownMethodsAreNotImplemented() {
        // A handled call answers success(null), which send returns as null; an unhandled one
        // leaves the Result at NotImplemented.
        assertEquals(null, dart.send("galteza/cookies", "flush"))
        assertEquals(NotImplemented, dart.send("galteza/cookies", "clear"))
        assertEquals(NotImplemented, dart.send("galteza/shell", "share"))
    }

    @Test
    fun printSendsTheArgumentsOrDefaultsAndNeedsAWebView() {
        Printer.jobs.clear()
        assertEquals(true, dart.send("galteza/shell", "print", mapOf("title" to "Roll", "landscape" to true, "mono" to true)))
        assertEquals(true, dart.send("galteza/shell", "print"))
        // Without arguments the job falls back to the default title, portrait A4 and colour.
        assertEquals(listOf(listOf("Roll", ISO_A4.asLandscape(), PrintAttributes.COLOR_MODE_MONOCHROME),
            listOf("হাজিরখাতা", ISO_A4, PrintAttributes.COLOR_MODE_COLOR)), Printer.jobs)
        // Once the content view is no longer a WebView, print answers false.
        activity.setContentView(View(activity))
        assertEquals(false, dart.send("galteza/shell", "print"))
    }

    @Test
    fun downloadsGoToDownloadManagerWithTheSession() {
        activity.setContentView(View(activity))
        // Arming also needs the WebView, since it installs the page's download listener.
        assertEquals(false, dart.send("galteza/shell", "armDownloads"))
        val page = WebView(activity).also { activity.setContentView(it) }
        assertEquals(true, dart.send("galteza/shell", "armDownloads"))
        val url = "https://example.org/roll"
        CookieManager.getInstance().setCookie(url, "sid=7")
        val listener = shadowOf(page).downloadListener
        listener.onDownloadStart(url, "Page/1", "attachment; filename=roll.pdf", "application/pdf", 9)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The request carries the page's cookie and user agent as headers, takes its title from
        // the Content-Disposition filename and saves under Download in the app's files directory;
        // substringAfter drops the environment-specific prefix.
        assertEquals(listOf(url, "Cookie" to "sid=7", "User-Agent" to "Page/1", "roll.pdf", "হাজিরখাতা",
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, "/Download/roll.pdf"),
            listOf(request.uri.toString()) + request.requestHeaders.map { it.first to it.second } + listOf(request.title,
                request.description, request.notificationVisibility, request.destination.path!!.substringAfter("files")))
        assertEquals("ডাউনলোড শুরু হয়েছে — roll.pdf", ShadowToast.getTextOfLatestToast())
        // A blob: URL with no Content-Disposition ends in the failure toast instead.
        listener.onDownloadStart("blob:https://example.org/x", "Page/1", null, "application/pdf", 9)
        assertEquals("ফাইলটি নামানো গেল না", ShadowToast.getTextOfLatestToast())
        // Both attempts, the failed one included, are reported to Dart as downloadStarted.
        assertEquals(listOf("galteza/shell downloadStarted", "galteza/shell downloadStarted"), dart.toDart)
    }
}
