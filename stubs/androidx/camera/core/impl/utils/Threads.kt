// Stand-in for CameraX's Threads: runs the work, then counts down.
package androidx.camera.core.impl.utils

import java.util.concurrent.CountDownLatch

object Threads {
    @JvmStatic
    fun a(runnable: Runnable, latch: CountDownLatch) {
        runnable.run()
        latch.countDown()
    }
}
