// Stand-in for the Flutter host activity: the Flutter engine can't be had here. It holds the
// method channels set up with it by name, where the Dart side (the example and the tests) finds them.
package host

import android.app.Activity
import android.os.Bundle

import io.flutter.plugin.common.MethodChannel

open class BaseFlutterActivity : Activity() {
    /**
     * Flutter's FlutterActivity has no such map; here each MethodChannel adds itself.
     */
    val channels = mutableMapOf<String, MethodChannel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureChannels()
    }

    /** Where the app sets up its channels, as configureFlutterEngine does in Flutter. */
    open fun configureChannels() {}
}
