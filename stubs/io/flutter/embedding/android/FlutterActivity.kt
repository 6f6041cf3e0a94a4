// Stand-in for Flutter's activity: it shows a WebView where the app's Flutter UI shows its page,
// then creates the engine and hands it to configureFlutterEngine, as Flutter does at start.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this))
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
