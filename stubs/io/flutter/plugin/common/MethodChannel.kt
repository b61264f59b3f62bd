// Stand-in for Flutter's MethodChannel: Flutter's embedding is served by no registry reachable here.
// With no Dart side, send() plays it: it hands a call to the app's handler and returns the reply,
// and what the app invokes is kept in invokedOnDart.
package io.flutter.plugin.common

import host.BaseFlutterActivity

/**
 * Flutter's takes a BinaryMessenger; this one adds itself to host.channels by name.
 */
class MethodChannel(host: BaseFlutterActivity, val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** The reply that a handler gave to one call. */
    class Reply : Result {
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }
        override fun notImplemented() { notImplemented = true }

        override fun toString() = when {
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "success $value"
        }
    }

    private var handler: MethodCallHandler? = null
    val invokedOnDart = mutableListOf<MethodCall>()

    init {
        host.channels[name] = this
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        this.handler = handler
    }

    /**
     * Flutter's invokeMethod sends the call to Dart and later reports to callback; here it is only
     * recorded, and callback is never called.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        invokedOnDart.add(MethodCall(method, arguments))
    }

    /** Plays the Dart side: sends [method] to the app's handler and returns its reply. */
    fun send(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val call = MethodCall(method, arguments)
        handler?.onMethodCall(call, reply) ?: reply.notImplemented()
        return reply
    }
}
