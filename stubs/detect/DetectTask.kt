// Stand-in for ML Kit's barcode detection internals: decodes a QR code with ZXing.
package detect

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import common.BarcodeData
import common.TaggedValue
import image.InputFrame
import java.util.concurrent.Callable
import results.ScanResult
import vision.ScanDetector

class DetectTask(private val detector: ScanDetector, private val frame: InputFrame) : Callable<List<ScanResult>> {
    override fun call(): List<ScanResult> {
        val bitmap = frame.bitmap
        val source = if (bitmap != null) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        } else {
            // The Y plane, row by row at its stride.
            val plane = frame.image!!.planes[0]
            val luminance = ByteArray(plane.rowStride * frame.height)
            val buffer = plane.buffer.duplicate()
            buffer.get(luminance, 0, minOf(buffer.remaining(), luminance.size))
            PlanarYUVLuminanceSource(luminance, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
        }
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return emptyList()
        }
        return listOf(ScanResult(TaggedValue(BarcodeData(text), 0)))
    }
}
