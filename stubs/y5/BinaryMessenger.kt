/*
 * Stand-in for the Flutter messenger (not served by any registry here). It keeps each channel's
 * handler by name and plays the Dart side: send delivers a method call to a channel and returns
 * the Reply that the handler fills, now or later.
 */
package y5

class BinaryMessenger {
    private val handlers = HashMap<String, k_2.MethodCallHandler>()

    fun setHandler(channel: String, handler: k_2.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** A channel with no handler answers not implemented, as Flutter does. */
    fun send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.c() else handler.onMethodCall(j_2(method, arguments), reply)
        return reply
    }

    /** What the Dart side receives for one call; answered stays false until the handler replies. */
    class Reply : k_2.d_2 {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun a(code: String, message: String?, details: Any?) {
            answered = true
            errorCode = code
            errorMessage = message
        }

        override fun b(value: Any?) {
            answered = true
            this.value = value
        }

        override fun c() {
            answered = true
            notImplemented = true
        }

        override fun toString(): String = when {
            !answered -> "no reply yet"
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "success $value"
        }
    }
}
