package com.prirafen.enhance.xposed

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

/** Background threads of the module's portal code; all are retired together on hot reload. */
object HostWorkers {
    private val executors = mutableListOf<ExecutorService>()
    private var busy = 0
    private var retired = false

    /** One daemon thread running its tasks in order. */
    class Worker {
        private val executor: ExecutorService = synchronized(HostWorkers) {
            Executors.newSingleThreadExecutor { Thread(it, "prirafen-worker").apply { isDaemon = true } }
                .also { executors += it }
        }

        fun execute(block: () -> Unit) { submit(block) }

        // Work handed to a retired worker is cancelled instead of run by the old code.
        fun submit(block: () -> Unit): FutureTask<Unit> = synchronized(HostWorkers) {
            val task = object : FutureTask<Unit>(Callable(block)) {
                override fun done() { synchronized(HostWorkers) { busy-- } }
            }
            busy++
            if (retired) task.cancel(false) else executor.execute(task)
            task
        }
    }

    /** Retires every worker when none has queued or running work; false otherwise. */
    fun retireIfIdle(): Boolean = synchronized(this) {
        if (busy > 0) return false
        retired = true
        executors.forEach { it.shutdown() }
        true
    }
}
