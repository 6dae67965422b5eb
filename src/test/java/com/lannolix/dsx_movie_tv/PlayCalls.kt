/*
 * The start: launches MainActivity under Robolectric as Android does, then plays the Dart side
 * through the stand-in messenger. Each line of the calls file is a channel, a method and
 * key=value arguments (numbers as Double, true/false as Boolean); each reply and each activity the
 * call started are printed. Left out of the default test run; start it with
 *   mvn -q test -Dtest=PlayCalls -Dcalls=FILE
 */
package com.lannolix.dsx_movie_tv

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayCalls {

    @Test
    fun play() {
        val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.k().j()
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val arguments = words.drop(2).associate { word ->
                val (key, text) = word.split("=", limit = 2)
                key to (text.toBooleanStrictOrNull() ?: text.toDoubleOrNull() ?: text)
            }
            println("$line -> ${messenger.send(words[0], words.getOrElse(1) { "" }, arguments)}")
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
                println("  started ${it.action} data=${it.data} type=${it.type}")
            }
        }
    }
}
