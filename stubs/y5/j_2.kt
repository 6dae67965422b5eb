/*
 * Stand-in for Flutter's method call (not served by any registry here): the method name in field
 * a, and a(key) reading one argument.
 */
package y5

class j_2(@JvmField val a: String, private val arguments: Map<String, Any?>) {

    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T = arguments[key] as T
}
