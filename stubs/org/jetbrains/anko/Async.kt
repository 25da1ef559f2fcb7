// Stand-in for Anko's async helpers (org.jetbrains.anko: doAsync, uiThread), which no registry here
// serves: doAsync runs its block on a background thread, uiThread runs a block on the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a doAsync block runs in: it holds the object doAsync was called on. */
class AnkoAsyncContext<T>(val receiver: T)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, "doAsync").apply { isDaemon = true }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [task] on a background thread; the Future ends when the block does. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return backgroundExecutor.submit<Unit> { context.task() }
}

/** Runs [f] on the main thread, with the object doAsync was called on. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver)
    else mainHandler.post { f(receiver) }
}
