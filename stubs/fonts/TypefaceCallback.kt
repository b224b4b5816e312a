// Stand-in for androidx.core's font-request callback.
package fonts

import android.graphics.Typeface

interface TypefaceCallback {
    fun onTypefaceResolved(typeface: Typeface)
}
