// Stand-in for Android's main loop under Robolectric: the caller (on the main thread) runs the
// work posted to the main looper until a callback has answered.
package standin

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Starts [call] with a callback and runs the main looper until the callback has its value. */
fun <T> awaitMain(timeoutMillis: Long = 10_000, call: ((T) -> Unit) -> Unit): T {
    val answers = mutableListOf<T>()
    call { answers += it }
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (answers.isEmpty()) {
        check(System.currentTimeMillis() < deadline) { "no answer in $timeoutMillis ms" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return answers[0]
}
