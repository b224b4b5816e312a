// Stand-in for Play services' background executor.
package executors

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object BackgroundExecutor : Executor by Executors.newCachedThreadPool()
