// Stand-in for ML Kit's barcode scanner client internals: submits each frame to
// detect.DetectTask, which decodes it with ZXing.
package vision

import common.TaggedValue
import executors.BackgroundExecutor
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import tasks.TaskRunner

class ScanDetector {
    @JvmField val closed = AtomicBoolean(false)
    @JvmField val taskRunner = TaskRunner()
    @JvmField val executor: Executor = BackgroundExecutor
    @JvmField val cancelSource = CancelSource()

    class CancelSource {
        @JvmField val token: Any = TaggedValue(null, 0)
    }
}
