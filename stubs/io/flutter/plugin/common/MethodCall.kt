// Stand-in for Flutter's MethodCall: Flutter's embedding is served by no registry reachable here.
package io.flutter.plugin.common

/**
 * argument() reads only Map arguments, unlike Flutter's, which also reads a JSONObject.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] of a map of arguments, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
