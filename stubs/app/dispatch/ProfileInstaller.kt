// Stand-in for androidx.profileinstaller's pieces: installing a compiled profile is the host's
// work; the task does nothing here.
package app.dispatch

import android.content.Context
import android.os.Handler
import android.os.Looper

object AsyncHandler {
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}

class ProfileInstallTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {}
}
