/*
 * Stand-in for the Flutter embedding's activity (Flutter is not served by any registry here).
 * Like Flutter's activity, its onCreate creates the engine and hands it to the overridable F;
 * callers reach the engine through flutterEngine. Nothing is rendered.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.a_2

open class i_2 : Activity() {

    var flutterEngine: a_2? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = a_2()
        flutterEngine = engine
        F(engine)
    }

    /** Called once with the new engine; subclasses register their channels here. */
    open fun F(flutterEngine: a_2) {
    }
}
