/*
 * Stand-in for Flutter's method channel (not served by any registry here): a named channel on a
 * messenger; e registers the handler that answers the channel's calls through a d_2 result.
 */
package y5

class k_2(private val messenger: BinaryMessenger, private val name: String) {

    fun e(handler: MethodCallHandler) {
        messenger.setHandler(name, handler)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: j_2, result: d_2)
    }

    /** The answer to one call: a error, b success, c not implemented. */
    interface d_2 {
        fun a(code: String, message: String?, details: Any?)
        fun b(value: Any?)
        fun c()
    }
}
