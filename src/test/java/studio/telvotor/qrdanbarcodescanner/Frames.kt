/*
 * Builds test inputs with ZXing: nv21 draws a code into a synthetic camera preview frame, and read
 * decodes a code the app drew into a Bitmap. Both work only on the fixed WIDTH by HEIGHT geometry
 * or the given bitmap, and they share no state.
 */
package studio.telvotor.qrdanbarcodescanner

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** Codes made with ZXing for the tests, as camera preview frames (NV21) or read back from images. */
object Frames {
    const val WIDTH = 320
    const val HEIGHT = 240

    /** A preview frame with the code of text centred on white; null text gives a blank frame. */
    fun nv21(text: String?, format: BarcodeFormat = BarcodeFormat.QR_CODE): ByteArray {
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // so 320 × 240 gives 76800 + 38400 = 115200 bytes; 128 is neutral chroma, and the luma
        // plane is then filled white.
        val frame = ByteArray(WIDTH * HEIGHT * 3 / 2) { 128.toByte() }
        frame.fill(255.toByte(), 0, WIDTH * HEIGHT)
        if (text != null) {
            val square = format == BarcodeFormat.QR_CODE
            val matrix = MultiFormatWriter().encode(text, format, if (square) 180 else 260, if (square) 180 else 80)
            // A 180 × 180 QR matrix starts at left (320 - 180) / 2 = 70 and top (240 - 180) / 2 =
            // 30, while a 260 × 80 barcode starts at 30, 80.
            val left = (WIDTH - matrix.width) / 2
            val top = (HEIGHT - matrix.height) / 2
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                if (matrix[x, y]) frame[(top + y) * WIDTH + left + x] = 0
            }
        }
        return frame
    }

    /**
     * The code in an image the app made, read with ZXing's own decoder. The image holds only the
     * code; it is read on a white surround, as on paper, since ZXing draws UPC-E with less quiet
     * zone than its reader asks for.
     */
    fun read(bitmap: Bitmap): com.google.zxing.Result {
        val pad = 40
        val width = bitmap.width + 2 * pad
        // -1 is opaque white in ARGB. getPixels writes each bitmap row at column pad with stride
        // width, so a 100-pixel-wide image sits inside a 180-wide buffer with 40 white columns on
        // each side.
        val pixels = IntArray(width * bitmap.height) { -1 }
        bitmap.getPixels(pixels, pad, width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true))
    }
}
