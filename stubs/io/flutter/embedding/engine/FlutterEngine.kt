// Stand-in for Flutter's engine and its DartExecutor (see stubs/io/flutter/embedding/android/FlutterActivity.kt).
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor : BinaryMessenger {
        private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
        val binaryMessenger: BinaryMessenger get() = this

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        // A call as the Dart side sends it; a channel with no handler answers "not implemented".
        override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
            // The handler runs synchronously on the caller's thread, unlike Flutter's asynchronous
            // channel delivery.
            handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
        }
    }
}
