// Stand-in for ML Kit's telemetry records: plain, written to the local log only.
package logging

import android.util.Log
import common.DataHolder
import telemetry.Logger

class LogRecord(val holder: DataHolder)

class LogTask(private val logger: Logger, private val record: LogRecord, private val kind: Int) : Runnable {
    override fun run() {
        Log.d(logger.options.name, "event ${record.holder.kind}: ${record.holder.data}")
    }
}
