// Stand-in for Flutter's engine: it runs no Dart and only carries the channels' messenger.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor(val binaryMessenger: BinaryMessenger = BinaryMessenger())

    val dartExecutor = DartExecutor()
}
