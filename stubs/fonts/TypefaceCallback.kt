// Stand-in for androidx.core's R8-merged font-request callback.
package fonts

import android.graphics.Typeface

interface TypefaceCallback {
    fun onTypefaceResolved(typeface: Typeface)
}
