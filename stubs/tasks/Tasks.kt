// Stand-in for Play services' Task internals: a task that runs each queued listener on
// its executor once it has a result or an error.
package tasks

import common.TaggedValue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

interface SuccessListener {
    fun onSuccess(result: Any?)
}

interface FailureListener {
    fun onFailure(e: Exception)
}

interface CompleteListener {
    fun onComplete(task: ResultTask)
}

interface CloseableGuard {
    fun close()
}

class ListenerEntry private constructor(private val executor: Executor, private val listener: Any, private val role: Int) {
    constructor(executor: Executor, listener: SuccessListener) : this(executor, listener, 0)
    constructor(executor: Executor, listener: FailureListener) : this(executor, listener, 1)
    constructor(executor: Executor, listener: CompleteListener) : this(executor, listener, 2)

    internal fun deliver(task: ResultTask) = executor.execute {
        val error = task.exception
        when (role) {
            0 -> if (error == null) (listener as SuccessListener).onSuccess(task.value)
            1 -> if (error != null) (listener as FailureListener).onFailure(error)
            else -> (listener as CompleteListener).onComplete(task)
        }
    }
}

class ResultTask {
    @JvmField val listenerQueue = ConcurrentLinkedQueue<ListenerEntry>()
    internal var value: Any? = null
    internal var exception: Exception? = null
    @Volatile private var done = false

    fun setResult(result: Any?) {
        value = result
        done = true
        dispatch()
    }

    fun setError(error: Exception) {
        exception = error
        done = true
        dispatch()
    }

    /** Once the task has ended, hands each queued listener, once, to its executor. */
    fun dispatch() {
        if (!done) return
        var entry = listenerQueue.poll()
        while (entry != null) {
            entry.deliver(this)
            entry = listenerQueue.poll()
        }
    }
}

class TaskRunner {
    /** Runs [work] on [executor]; the task ends with its value or its error. */
    fun submit(executor: Executor, work: Callable<*>, token: TaggedValue): ResultTask {
        val task = ResultTask()
        executor.execute {
            try {
                task.setResult(work.call())
            } catch (e: Exception) {
                task.setError(e)
            }
        }
        return task
    }
}
