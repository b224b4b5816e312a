// Stand-in for Play services' background executor (R8-renamed).
package executors

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object BackgroundExecutor : Executor by Executors.newCachedThreadPool()
