/*
 * Stand-in for the Flutter engine (not served by any registry here): k() gives its Dart executor,
 * whose j() gives the messenger that the method channels are opened on.
 */
package io.flutter.embedding.engine

import y5.BinaryMessenger

class a_2 {
    private val dartExecutor = DartExecutor()

    fun k(): DartExecutor = dartExecutor

    class DartExecutor {
        private val messenger = BinaryMessenger()

        fun j(): BinaryMessenger = messenger
    }
}
