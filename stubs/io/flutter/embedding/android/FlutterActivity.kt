// Stand-in for Flutter's Android embedding (an engine, not on Maven Central): FlutterActivity here, FlutterEngine with its
// DartExecutor, BinaryMessenger, MethodChannel and MethodCall, with the members MainActivity uses. As the host does,
// the activity makes its engine and configures it when created, and a call that the Dart side sends on a channel
// reaches the handler set on that channel. No Dart runs here and messages are not encoded.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's FlutterActivity, no FlutterView is set as content here.
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
