/*
 * Covers scanner replies and barcode mapping: camera start results and errors, barcode events
 * relayed through event sinks, a stream handler's sink, a pending result, permission answers, and
 * the mapping of a BarcodeParcel into value objects. RecordingResult and TextCodec are also used
 * by the other test classes. TextCodec renders each envelope and message as plain text, so sends
 * can be compared as strings. sink builds an EventSink and registers it as the active one, which
 * the relay tests need before anything is sent.
 */
import android.graphics.Point
import android.graphics.Rect
import app.adapter.ProxyAdapter
import app.adapter.Relay
import app.adapter.TaskRunner
import app.adapter.Trio
import camera.StartResult
import channels.EventOutput
import messaging.EventSink
import messaging.Messenger
import messaging.MethodCodec
import network.WifiValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parcels.BarcodeParcel
import plugin.EventData
import plugin.MethodResult
import records.ValueRecord
import scanner.AlreadyStartedException
import scanner.CameraException
import scanner.NoCameraException
import scanner.ScannerHandler
import scanner.ScannerStreamHandler
import streaming.StreamState
import values.EmailValue
import values.PhoneValue
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

/** Records what a MethodResult is answered. */
class RecordingResult : MethodResult {
    val answers = ArrayList<List<Any?>>()
    /**
     * success records a one-element list and error records the code and message without details,
     * so an answer's size tells which one was called.
     */
    override fun success(result: Any?) { answers += listOf(result) }
    override fun error(code: String, message: String?, details: Any?) { answers += listOf(code, message) }
}

/** Encodes envelopes and messages as readable text, and records what the messenger sends. */
object TextCodec : MethodCodec, Messenger {
    /**
     * Global state of a singleton, so tests that read it clear it first.
     */
    val sent = ArrayList<Pair<String?, String>>()
    /**
     * Every decodeMessage call returns whatever is set here, whatever bytes it is given.
     */
    var reply: Any? = null
    fun text(value: Any?): ByteBuffer = ByteBuffer.wrap(value.toString().toByteArray())
    /**
     * Reads the whole backing array, which matches the content only for wrapped buffers such as
     * those made by text.
     */
    fun read(buffer: ByteBuffer?) = String(buffer!!.array())
    override fun encodeSuccessEnvelope(result: Any?) = text("ok:$result")
    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?) = text("error:$code:$message")
    override fun encodeMessage(message: Any?) = text(message)
    override fun decodeMessage(message: ByteBuffer?) = reply
    override fun send(channel: String?, message: ByteBuffer?, reply: embedding.ReplyHandle?) {
        sent += channel to read(message)
        // The reply handle gets the sent buffer back, but decodeMessage ignores it and returns
        // reply.
        reply?.reply(message)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val result = RecordingResult()

    private fun sink(): EventSink {
        val active = AtomicReference<EventSink>()
        // The sink is stored in the reference it was built with, so it counts as the active sink.
        return EventSink(Trio(null, active, Trio(TextCodec, TextCodec, "events"))).also(active::set)
    }

    @Test fun startResultAnswersTheCameraMap() {
        // Kind 17 turns StartResult into the map below. The texture id given as an Int comes back
        // as 7L, and the two sizes are nested under "size".
        TaskRunner(result, StartResult(7, 640.0, 480.0, 1, true, 90, 0, 2, 1), 17).run()
        assertEquals(
            mapOf(
                "textureId" to 7L, "size" to mapOf("width" to 640.0, "height" to 480.0), "naturalDeviceOrientation" to 1,
                "handlesCropAndRotation" to true, "sensorOrientation" to 90, "currentTorchState" to 0,
                "numberOfCameras" to 2, "cameraDirection" to 1
            ),
            result.answers.single()[0]
        )
    }

    @Test fun startFailuresAnswerTheirCodes() {
        for (error in listOf(AlreadyStartedException(), CameraException(), NoCameraException(), IllegalStateException(), null)) {
            // Kind 18 maps each exception type to its own code; IllegalStateException and a null
            // error both fall to the generic code.
            TaskRunner(error, result, 18).run()
        }
        assertEquals(
            listOf(
                "MOBILE_SCANNER_ALREADY_STARTED_ERROR", "MOBILE_SCANNER_CAMERA_ERROR", "MOBILE_SCANNER_NO_CAMERA_ERROR",
                "MOBILE_SCANNER_GENERIC_ERROR", "MOBILE_SCANNER_GENERIC_ERROR"
            ),
            result.answers.map { it[0] }
        )
        // Only the no-camera error has its message checked.
        assertEquals("No cameras available.", result.answers[2][1])
    }

    @Test fun relaySendsSuccessEventsOnlyFromAnActiveSink() {
        TextCodec.sent.clear()
        val sink = sink()
        // Kind 13 sends a success envelope; kind 14 sends an error envelope with the value as its
        // message.
        TaskRunner(Relay(sink), "code", 13).run()
        // A relay without a sink sends nothing and does not throw.
        TaskRunner(Relay(null), "none", 13).run()
        TaskRunner(Relay(sink), "broken", 14).run()
        // Once done is set, the sink drops the late event, so a fresh sink is needed for "ok".
        sink.done.set(true)
        TaskRunner(Relay(sink), "late", 14).run()
        TaskRunner(Relay(sink()), "ok", 14).run()
        assertEquals(
            listOf("events" to "ok:code", "events" to "error:MOBILE_SCANNER_BARCODE_ERROR:broken", "events" to "error:MOBILE_SCANNER_BARCODE_ERROR:ok"),
            TextCodec.sent
        )
    }

    @Test fun inactiveSinkSendsNothing() {
        TextCodec.sent.clear()
        // The reference holds nothing, so this sink is not the active one and neither kind sends.
        val stale = EventSink(Trio(null, AtomicReference<Any?>(), Trio(TextCodec, TextCodec, "events")))
        TaskRunner(Relay(stale), "lost", 14).run()
        TaskRunner(Relay(stale), "lost", 13).run()
        assertEquals(emptyList<Any>(), TextCodec.sent)
    }

    @Test fun streamHandlerSinkGetsTheEventMap() {
        val state = StreamState()
        val events = ArrayList<Any?>()
        ProxyAdapter(state, 0).attachSink(EventOutput { events += it })
        // Kind 15 wraps the name and data into a map for the attached sink.
        TaskRunner(state, EventData("barcode", 1), 15).run()
        // Detaching clears the sink, so the second event is lost.
        ProxyAdapter(state, 0).detachSink()
        TaskRunner(state, EventData("barcode", 2), 15).run()
        assertEquals(listOf(mapOf("name" to "barcode", "data" to 1)), events)
        assertNull(state.sink)
    }

    @Test fun pendingResultIsAnsweredOnce() {
        val handler = ScannerHandler()
        handler.pendingResult = result
        // Kind 16 answers the pending result with an error and clears it, so "again" finds nothing
        // to answer.
        TaskRunner(handler, "bad", 16).run()
        TaskRunner(handler, "again", 16).run()
        handler.pendingResult = result
        // Kind 19 answers with a barcode event map and likewise clears the result, so "b" goes
        // nowhere.
        TaskRunner(handler, listOf("a"), 19).run()
        TaskRunner(handler, listOf("b"), 19).run()
        assertEquals(
            listOf(listOf("MOBILE_SCANNER_BARCODE_ERROR", "bad"), listOf(mapOf("name" to "barcode", "data" to listOf("a")))),
            result.answers
        )
        assertNull(handler.pendingResult)
    }

    @Test fun permissionResultAnswers() {
        for (code in listOf(null, "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED", "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", "x")) {
            // null answers true and the denied code answers false. The pending code gets an error
            // with its explanation, and any other code gets the generic error.
            ProxyAdapter(result, 0).notifyPermissionResult(code)
        }
        assertEquals(
            listOf(listOf(true), listOf(false), listOf("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
                "Another request is ongoing and multiple requests cannot be handled at once."),
                listOf("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.")),
            result.answers
        )
    }

    @Test fun barcodeValuesMapFromTheParcel() {
        val corners = arrayOf(Point(10, 20), Point(50, 18), Point(52, 60), Point(8, 62))
        val parcel = BarcodeParcel(
            format = 256, valueType = 9, rawValue = "raw", displayValue = "shown", rawBytes = byteArrayOf(1), cornerPoints = corners,
            email = BarcodeParcel.Email(1, "a@b.c", "s", "b"), phone = BarcodeParcel.Phone("123", 2),
            sms = BarcodeParcel.Sms("hi", "555"), wifi = BarcodeParcel.WiFi("net", "pw", 2),
            url = BarcodeParcel.UrlBookmark("T", "http://u"), geoPoint = BarcodeParcel.GeoPoint(1.5, 2.5),
            driverLicense = BarcodeParcel.DriverLicense("DL", "F", "M", "L", "g", "st", "c", "s", "z", "n", "i", "b", "e", "US"),
            calendarEvent = BarcodeParcel.CalendarEvent("sum", "d", "l", "o", "s", BarcodeParcel.CalendarDateTime("20260101"), null),
            contactInfo = BarcodeParcel.ContactInfo(
                null, "org", "t", arrayOf(null, BarcodeParcel.Phone("1", 1)), arrayOf(BarcodeParcel.Email(2, "x@y", null, null), null),
                null, arrayOf(null)
            )
        )
        val adapter = ProxyAdapter(parcel, 0)
        // The box spans the corners' extremes: smallest x 8 and y 18, largest x 52 and y 62.
        assertEquals(Rect(8, 18, 52, 62), adapter.boundingBox())
        assertEquals(listOf("raw", "shown", 256, 9, 1), listOf(adapter.rawValue(), adapter.displayValue(), adapter.format(), adapter.valueType(), adapter.rawBytes()!![0].toInt()))
        assertEquals(corners.toList(), adapter.cornerPoints()!!.toList())
        assertEquals(EmailValue(1, "a@b.c", "s", "b"), adapter.email())
        assertEquals(PhoneValue("123", 2), adapter.phone())
        // The sms flag reads false here, and the url exposes its two strings as text and label.
        assertEquals(listOf("hi", "555", false), adapter.sms()!!.let { listOf(it.text, it.label, it.flag) })
        assertEquals(listOf("T", "http://u"), adapter.url()!!.let { listOf(it.text, it.label) })
        assertEquals(WifiValue("net", "pw", 2), adapter.wifi())
        assertEquals(2.5, adapter.geoPoint()!!.lng, 0.0)
        assertEquals("US", adapter.driverLicense()!!.issuingCountry)
        // Null arrays become empty lists and null elements are dropped, so the phones and emails
        // keep one entry each.
        assertEquals(
            ValueRecord(null, "org", "t", listOf(PhoneValue("1", 1)), listOf(EmailValue(2, "x@y", null, null)), emptyList<String>(), emptyList<Any>()),
            adapter.contactInfo()
        )
        val event = adapter.calendarEvent()!!
        // The sixth calendar field is the given string wrapped in TaggedText with tag 3, and the
        // null seventh field stays null.
        assertEquals(listOf(common.TaggedText("20260101", 3), null), listOf(event.sixth, event.seventh))
        // A parcel built with defaults gives null from every optional accessor.
        val empty = ProxyAdapter(BarcodeParcel(), 0)
        assertEquals(
            listOf<Any?>(null, null, null, null, null, null, null, null, null, null, null, null),
            listOf(empty.boundingBox(), empty.email(), empty.phone(), empty.sms(), empty.url(), empty.wifi(), empty.geoPoint(),
                empty.driverLicense(), empty.contactInfo(), empty.calendarEvent(), empty.rawValue(), empty.cornerPoints())
        )
    }
}
