// Stand-in for Flutter's method channels: the messenger carries calls in memory between the
// channels and whoever plays the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class BinaryMessenger {
    internal val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /** What invokeMethod sent to the Dart side, as "channel method". */
    val toDart = mutableListOf<String>()

    /** Plays Dart: sends [method] on [channel] and returns the handler's answer. */
    fun send(channel: String, method: String, arguments: Map<String, Any?> = mapOf()): Any? =
        MethodChannel.Result().also { handlers[channel]?.invoke(MethodCall(method, arguments), it) }.answer
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /** The answer to a call that no handler implements. */
    object NotImplemented

    class Result {
        internal var answer: Any? = NotImplemented
        fun success(result: Any?) { answer = result }
        fun notImplemented() { answer = NotImplemented }
    }

    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) { messenger.handlers[name] = handler }

    fun invokeMethod(method: String, arguments: Any?) { messenger.toDart += "$name $method" }
}
