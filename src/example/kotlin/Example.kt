/*
 * Acts as a host would: a MethodResult that prints every answer, TaskRunner run once with a camera
 * start result and once with NoCameraException, then a barcode with four corners and an email read
 * back through ProxyAdapter's bounding box and email accessors.
 */
import android.graphics.Point
import app.adapter.ProxyAdapter
import app.adapter.TaskRunner
import camera.StartResult
import parcels.BarcodeParcel
import plugin.MethodResult
import scanner.NoCameraException

/** Runs two scanner answers and reads a barcode, as a host of this library does. */
fun main() {
    // Prints instead of replying to a host, so both the success and the error answers show on
    // standard output.
    val printer = object : MethodResult {
        override fun success(result: Any?) = println("success: $result")
        override fun error(code: String, message: String?, details: Any?) = println("error: $code $message")
    }
    TaskRunner(printer, StartResult(1, 1280.0, 720.0, 0, false, 90, 0, 2, 1), 17).run()
    TaskRunner(NoCameraException(), printer, 18).run()
    val barcode = BarcodeParcel(
        rawValue = "mailto:ada@example.org",
        cornerPoints = arrayOf(Point(12, 30), Point(96, 28), Point(98, 110), Point(10, 112)),
        email = BarcodeParcel.Email(1, "ada@example.org", "Hello", "Notes")
    )
    val adapter = ProxyAdapter(barcode, 0)
    println("bounding box: ${adapter.boundingBox()}")
    println("email: ${adapter.email()}")
}
