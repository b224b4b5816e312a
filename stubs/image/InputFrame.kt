// Stand-in for ML Kit's InputImage: a bitmap, or a camera image with its size and rotation.
package image

import android.graphics.Bitmap
import android.media.Image

class InputFrame private constructor(
    @JvmField val bitmap: Bitmap?,
    @JvmField val image: Image?,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val rotation: Int
) {
    constructor(bitmap: Bitmap) : this(bitmap, null, bitmap.width, bitmap.height, 0)
    constructor(image: Image, width: Int, height: Int, rotation: Int) : this(null, image, width, height, rotation)
}
