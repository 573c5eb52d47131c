/*
 * Wraps many kinds of objects behind one adapter that implements several unrelated callback,
 * camera, barcode, layout, stream and IPC interfaces. The integer kind and the untyped delegate
 * are set once by whichever constructor runs. Each interface method casts delegate to the type it
 * needs and forwards to it, or reads from it. Kind chooses between branches where two roles share
 * a method name, such as close, accept, onSuccess and onFailure. Calling a method whose expected
 * type does not match the stored delegate throws a cast exception, so each instance only serves
 * the methods that fit its delegate.
 */
package app.adapter

import parcels.BarcodeParcel
import parcels.StateChecks

import android.content.ContentProviderClient
import android.content.Context
import android.database.Cursor
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View

import java.io.Serializable
import java.nio.ByteBuffer
import java.util.concurrent.Executor

import kotlin.coroutines.coroutineContext

import androidx.camera.core.impl.Config
import androidx.camera.core.impl.Identifier
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.ObservedValue
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.ReadableConfig
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.ValueCallback

import binder.ParcelWriter
import boundary.BoundaryCaster
import channels.CallResult
import channels.EventOutput
import channels.EventStreamHandler
import channels.MessageDecoder
import channels.MessageHandler
import common.TaggedText
import completer.CompleterResolver
import completer.ResultCompleter
import concurrent.FutureResult
import embedding.ReplyHandle
import features.FeatureProvider
import function.Transform
import futures.AsyncTransform
import futures.CombinedFuture
import futures.FutureUtils
import futures.ResultCallback
import imaging.ImageDetails
import messaging.ChannelInvoker
import meta.ImageMetadata
import model.RequestData
import network.WifiValue
import operations.RemoteOperation
import printing.RenderClient
import query.QuerySource
import records.ValueRecord
import recycler.ChildBoundsCallback
import recycler.ItemLayoutParams
import recycler.ListLayout
import remote.RemoteApi
import remote.RemoteCallback
import remote.RemoteClient
import remote.RemoteRequest
import reporting.ScannerResult
import results.ResultSink
import runners.Action
import scanner.BarcodeSource
import service.ServiceClient
import stream.StreamCollector
import stream.ValueStream
import streaming.StreamState
import streaminternal.SafeStreamCollector
import tasks.SettableTask
import tasks.TaskListener
import tasks.TaskSource
import values.AddressValue
import values.EmailValue
import values.GeoPointValue
import values.LabeledText
import values.LicenseInfo
import values.PhoneValue

import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

class ProxyAdapter :
    AsyncTransform,
    BarcodeSource,
    ImageReaderProxy,
    ChildBoundsCallback,
    RemoteOperation,
    ResultCallback,
    CompleterResolver,
    EventStreamHandler,
    QuerySource,
    ResultSink,
    ValueStream,
    TaskListener,
    MessageHandler,
    ReadableConfig,
    FeatureProvider
{

    // Fixed at construction and read by onSuccess, onFailure, close, accept and toString to pick a
    // branch. Any value those branches do not name falls to their else arm.
    val kind: Int
    // Stays null only after the (kind, skipDelegate) constructor, or when the provider client
    // cannot be acquired. Casts in the nullable ContentProviderClient paths tolerate that null,
    // but the non-null casts in other methods do not.
    var delegate: Any? = null

    constructor(kind: Int) {
        this.kind = kind
        // Kind 25 gets an Identifier, and every other kind starts with a fresh SettableTask. The
        // secondary constructors below replace this choice entirely.
        when (kind) {
            25 -> {
                // guard object for the camera resource
                val lock = Any()
                // A new lock object is allocated on every construction, so no two adapters share
                // the same guard.
                delegate = Identifier(lock)
            }
            else -> delegate = SettableTask()
        }
    }

    private fun ignoreError(error: Throwable) {}

    override fun supportedFeatures(): Array<String> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    fun checkUnsetOption() {
        // Throws when the option ReadableConfig.UNSET_OPTION has any value in the shared empty
        // config, so callers learn the option must stay unset there.
        if (getConfig().retrieveOption(ReadableConfig.UNSET_OPTION, null) != null) {
            throw ClassCastException()
        }
    }

    // Sends the error text and the job id to the Dart side as one map under the method name
    // onHtmlError. It passes null as the third argument, so nothing here waits on a reply.
    fun sendHtmlError(error: String?) {
        val job = (delegate as RenderClient).job
        val bridge = job.bridge
        val map = HashMap<String, Any?>()
        map["error"] = error
        map["job"] = job.id
        (bridge.channel as ChannelInvoker).invokeMethod("onHtmlError", map, null)
    }

    // A null code counts as granted and answers true. The denied code answers false rather than an
    // error. A pending request is reported as an error with that same code, and any other string
    // becomes the generic error.
    fun notifyPermissionResult(errorCode: String?) {
        val result = delegate as ScannerResult
        if (errorCode == null) {
            result.success(true)
        } else if (errorCode == "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED") {
            result.success(false)
        } else if (errorCode == "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING") {
            result.error(
                "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
                "Another request is ongoing and multiple requests cannot be handled at once.", null
            )
        } else {
            result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
        }
    }

    // The caller's collector is wrapped with the current coroutine context before the stored block
    // runs. The delegate must be the suspend block stored by the kind 15 constructor.
    override suspend fun collect(collector: StreamCollector) {
        val safeCollector = SafeStreamCollector(collector, coroutineContext)
        @Suppress("UNCHECKED_CAST")
        val block = delegate as suspend (StreamCollector) -> Unit
        try {
            block(safeCollector)
        } finally {
            // This runs in finally, so the wrapper is released even when the block throws or the
            // coroutine is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    override fun childAt(index: Int): View? {
        return (delegate as ListLayout).childAt(index)
    }

    // All fourteen licence fields are copied in order into a LicenseInfo. The result is null when
    // the scanned code carries no licence.
    override fun driverLicense(): LicenseInfo? {
        val license = (delegate as BarcodeParcel).driverLicense
        if (license != null) {
            return LicenseInfo(
                license.documentType, license.firstName, license.middleName, license.lastName,
                license.gender, license.addressStreet, license.addressCity, license.addressState,
                license.addressZip, license.licenseNumber, license.issueDate, license.birthDate,
                license.expiryDate, license.issuingCountry
            )
        }
        return null
    }

    // All Config lookups here pass this to ConfigDefaults, which reads back through getConfig.
    // Because that always returns the empty bundle, these methods never depend on the delegate.
    override fun retrieveOptionWithPriority(option: Config.Option, priority: Config.OptionPriority): Any? {
        return ConfigDefaults.retrieveWithPriority(this, option, priority)
    }

    // Example: a layout height of 800 and bottom padding of 16 give an end of 784, the lowest
    // usable y.
    override fun parentEnd(): Int {
        val layout = delegate as ListLayout
        return layout.layoutHeight - layout.bottomPadding()
    }

    override fun sms(): LabeledText? {
        val sms = (delegate as BarcodeParcel).sms
        if (sms != null) {
            // The false flag is passed unchanged, and url() below passes the same value.
            return LabeledText(sms.message, sms.phoneNumber, false)
        }
        return null
    }

    override fun parentStart(): Int {
        return (delegate as ListLayout).topPadding()
    }

    override fun rawValue(): String? {
        return (delegate as BarcodeParcel).rawValue
    }

    override fun getPriorities(option: Config.Option): Set<*> {
        return ConfigDefaults.priorities(this, option)
    }

    override fun getMaxImages(): Int {
        return (delegate as ImageReaderWrapper).getMaxImages()
    }

    // The child's extent includes its decoration inset and margin. For example, a bottom of 200,
    // an inset of 4 and a margin of 8 give 212.
    override fun childEnd(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.bottom + layoutParams.insets.bottom + layoutParams.bottomMargin
    }

    override fun getImageFormat(): Int {
        return (delegate as ImageReaderWrapper).getImageFormat()
    }

    override fun wifi(): WifiValue? {
        val wifi = (delegate as BarcodeParcel).wifi
        if (wifi != null) {
            return WifiValue(wifi.ssid, wifi.password, wifi.encryptionType)
        }
        return null
    }

    // Null from the reader passes through wrapImage unchanged.
    override fun acquireLatestImage(): CameraImage? {
        return wrapImage((delegate as ImageReaderWrapper).acquireLatestImage())
    }

    // The transform runs synchronously on the calling thread, and its value comes back as an
    // already completed future.
    override fun apply(input: Any?): FutureResult {
        return FutureUtils.immediate((delegate as Transform).transform(input))
    }

    // Kind 1 ignores success, and kind 2 runs its action. Every other kind finishes the task
    // reached through the PendingTaskHolder delegate.
    override fun onSuccess(result: Any?) {
        when (kind) {
            1 -> return
            2 -> (delegate as Action).run()
            else -> ((delegate as PendingTaskHolder).taskSource as TaskSource).task.finish()
        }
    }

    override fun getConfig(): Config {
        return OptionsBundle.emptyBundle()
    }

    override fun format(): Int {
        return (delegate as BarcodeParcel).format
    }

    // Kind 5 closes the image reader. Every other kind treats delegate as a nullable provider
    // client and releases it only if one was acquired, so a failed acquire in the kind 29
    // constructor is tolerated.
    override fun close() {
        when (kind) {
            5 -> (delegate as ImageReaderWrapper).close()
            else -> {
                val client = delegate as ContentProviderClient?
                client?.release()
            }
        }
    }

    override fun valueType(): Int {
        return (delegate as BarcodeParcel).valueType
    }

    // This mirrors childEnd. For example, a top of 100, an inset of 4 and a margin of 8 give 88.
    override fun childStart(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.top - layoutParams.insets.top - layoutParams.topMargin
    }

    override fun onMessage(message: ByteBuffer, reply: ReplyHandle) {
        MessageDecoder.decode(message)
    }

    // Clearing the sink stops later events from reaching the previous EventOutput held in
    // StreamState.
    override fun detachSink() {
        (delegate as StreamState).sink = null
    }

    override fun retrieveOption(option: Config.Option): Any? {
        return ConfigDefaults.retrieve(this, option)
    }

    // deliverResult and deliverError both answer through the same CallResult. Errors always carry
    // the fixed code sqlite_error.
    override fun deliverResult(value: Serializable?) {
        (delegate as CallResult).success(value)
    }

    override fun cornerPoints(): Array<Point>? {
        return (delegate as BarcodeParcel).cornerPoints
    }

    override fun acquireNextImage(): CameraImage? {
        return wrapImage((delegate as ImageReaderWrapper).acquireNextImage())
    }

    override fun getHeight(): Int {
        return (delegate as ImageReaderWrapper).getHeight()
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryCaster.cast(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics
        )
    }

    override fun getSurface(): Surface? {
        return (delegate as ImageReaderWrapper).getSurface()
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return BoundaryCaster.cast(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        )
    }

    override fun getWidth(): Int {
        return (delegate as ImageReaderWrapper).getWidth()
    }

    override fun phone(): PhoneValue? {
        val phone = (delegate as BarcodeParcel).phone
        if (phone != null) {
            return PhoneValue(phone.number, phone.type)
        }
        return null
    }

    // The check runs before assignment, so a second bind fails it and leaves the first completer
    // in place. The returned label embeds this adapter's toString.
    override fun bindCompleter(completer: ResultCompleter): Any? {
        val future = delegate as CombinedFuture
        StateChecks.checkState("The result can only set once!", future.completer == null)
        future.completer = completer
        return "ListFuture[$this]"
    }

    override fun accept(client: Any?, source: Any?) {
        when (kind) {
            // Kind 8 sends the RequestData with transaction code 1. It completes the task with
            // null as soon as the call returns.
            8 -> {
                val serviceClient = client as ServiceClient
                val taskSource = source as TaskSource
                val service = serviceClient.getService()
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                ParcelWriter.writeParcelable(parcel, delegate as RequestData)
                try {
                    // Flag 1 is IBinder.FLAG_ONEWAY, so the call does not wait and no reply parcel
                    // is needed.
                    service.remote.transact(1, parcel, null, 1)
                } finally {
                    parcel.recycle()
                }
                // This is reached only if transact did not throw. On an exception the parcel is
                // still recycled, the exception propagates and the task is left unset.
                taskSource.task.setResult(null)
            }
            else -> {
                val remoteClient = client as RemoteClient
                val taskSource = source as TaskSource
                // Other kinds, including 9 from the RemoteApi constructor, do not complete the
                // task here. They pass a RemoteCallback built around the task source as a binder
                // in the parcel.
                val callback = RemoteCallback(taskSource, 1)
                val service = remoteClient.getService()
                val request = delegate as RemoteRequest
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                ParcelWriter.writeBinder(parcel, callback)
                ParcelWriter.writeParcelable(parcel, request)
                // The parcel's layout is the token, the callback binder, the request, then a null
                // binder, sent one way with code 2.
                parcel.writeStrongBinder(null)
                service.transactOneWay(parcel, 2)
            }
        }
    }

    override fun email(): EmailValue? {
        val email = (delegate as BarcodeParcel).email ?: return null
        return EmailValue(email.type, email.address, email.subject, email.body)
    }

    // Only kind 1 reacts, by closing its handle. Other kinds drop the error.
    override fun onFailure(error: Throwable) {
        when (kind) {
            1 -> (delegate as ClosableHandle).close()
            else -> return
        }
    }

    override fun deliverError(message: String?, details: HashMap<*, *>?) {
        (delegate as CallResult).error("sqlite_error", message, details)
    }

    // The result is null when there is no contact. Inside a contact, a missing name gives a null
    // name record, missing arrays give empty lists, and null entries inside arrays are skipped.
    override fun contactInfo(): ValueRecord? {
        val contact = (delegate as BarcodeParcel).contactInfo
        var name: ValueRecord? = null
        if (contact != null) {
            val personName = contact.name
            if (personName != null) {
                name = ValueRecord(
                    personName.formattedName, personName.pronunciation, personName.prefix,
                    personName.first, personName.middle, personName.last, personName.suffix
                )
            }
            val phones = ArrayList<PhoneValue>()
            val phoneParcels = contact.phones
            if (phoneParcels != null) {
                for (phone in phoneParcels) {
                    if (phone != null) {
                        phones.add(PhoneValue(phone.number, phone.type))
                    }
                }
            }
            val emails = ArrayList<EmailValue>()
            val emailParcels = contact.emails
            if (emailParcels != null) {
                for (email in emailParcels) {
                    if (email != null) {
                        emails.add(EmailValue(email.type, email.address, email.subject, email.body))
                    }
                }
            }
            val urlArray = contact.urls
            // asList wraps the array without copying it, and a missing array yields a new empty
            // list.
            val urls: List<String> = urlArray?.asList() ?: ArrayList()
            val addresses = ArrayList<AddressValue>()
            val addressParcels = contact.addresses
            if (addressParcels != null) {
                for (address in addressParcels) {
                    if (address != null) {
                        addresses.add(AddressValue(address.type, address.addressLines))
                    }
                }
            }
            return ValueRecord(name, contact.organization, contact.title, phones, emails, urls, addresses)
        }
        return null
    }

    // This takes the min and max of x and y over all corners. Example: (10,20), (50,15), (45,60)
    // and (5,55) give left 5, top 15, right 50 and bottom 60. An empty array leaves the sentinels,
    // so left and top stay at Int.MAX_VALUE.
    override fun boundingBox(): Rect? {
        val points = (delegate as BarcodeParcel).cornerPoints
        if (points != null) {
            var right = Int.MIN_VALUE
            var bottom = Int.MIN_VALUE
            var left = Int.MAX_VALUE
            var top = Int.MAX_VALUE
            for (point in points) {
                left = Math.min(left, point.x)
                right = Math.max(right, point.x)
                top = Math.min(top, point.y)
                bottom = Math.max(bottom, point.y)
            }
            return Rect(left, top, right, bottom)
        }
        return null
    }

    override fun findOptions(matcher: ListenerBridge) {
        ConfigDefaults.findOptions(this, matcher)
    }

    override fun geoPoint(): GeoPointValue? {
        val geoPoint = (delegate as BarcodeParcel).geoPoint
        if (geoPoint != null) {
            return GeoPointValue(geoPoint.lat, geoPoint.lng)
        }
        return null
    }

    override fun clearOnImageAvailableListener() {
        (delegate as ImageReaderWrapper).clearOnImageAvailableListener()
    }

    override fun listOptions(): Set<*> {
        return ConfigDefaults.listOptions(this)
    }

    // The listener is wrapped in a ListenerBridge that holds this adapter and kind 3, then
    // registered on the reader with the caller's executor.
    override fun setOnImageAvailableListener(listener: ValueCallback, executor: Executor) {
        val bridge = ListenerBridge(this, listener, 3)
        (delegate as ImageReaderWrapper).setOnImageAvailableListener(bridge, executor)
    }

    override fun containsOption(option: Config.Option): Boolean {
        return ConfigDefaults.contains(this, option)
    }

    override fun getOptionPriority(option: Config.Option): Config.OptionPriority {
        return ConfigDefaults.priorityOf(this, option)
    }

    override fun url(): LabeledText? {
        val url = (delegate as BarcodeParcel).url
        if (url != null) {
            return LabeledText(url.title, url.url, false)
        }
        return null
    }

    override fun rawBytes(): ByteArray? {
        return (delegate as BarcodeParcel).rawBytes
    }

    override fun retrieveOption(option: Config.Option, defaultValue: Any?): Any? {
        return ConfigDefaults.retrieveOrDefault(this, option, defaultValue)
    }

    // Kind 26 prints its observed value as "[Result: <Value: ...>]", and other kinds use the
    // default toString.
    override fun toString(): String {
        return when (kind) {
            26 -> {
                val value = "Value: " + (delegate as ObservedValue)
                "[Result: <$value>]"
            }
            else -> super.toString()
        }
    }

    override fun displayValue(): String? {
        return (delegate as BarcodeParcel).displayValue
    }

    // Start and end are converted independently, each with tag 3 and its raw value, so either may
    // be null while the other is set.
    override fun calendarEvent(): ValueRecord? {
        val event = (delegate as BarcodeParcel).calendarEvent
        var end: TaggedText? = null
        if (event != null) {
            val startTime = event.start
            val start: TaggedText?
            if (startTime == null) {
                start = null
            } else {
                start = TaggedText(startTime.rawValue, 3)
            }
            val endTime = event.end
            if (endTime != null) {
                end = TaggedText(endTime.rawValue, 3)
            }
            return ValueRecord(event.summary, event.description, event.location, event.organizer, event.status, start, end)
        }
        return null
    }

    // The selection is fixed as "query = ?", so selectionArgs must supply exactly that one
    // argument. Both a missing client and a RemoteException give null, and the exception is only
    // logged.
    override fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor? {
        val client = delegate as ContentProviderClient? ?: return null
        return try {
            client.query(uri, projection, "query = ?", selectionArgs, null, null)
        } catch (e: RemoteException) {
            Log.w("FontsProvider", "Unable to query the content provider", e)
            null
        }
    }

    override fun attachSink(sink: EventOutput) {
        (delegate as StreamState).sink = sink
    }

    // getBuffer and the two stride getters need a delegate that is an Image.Plane. They are
    // declared here, not taken from any implemented interface.
    fun getBuffer(): ByteBuffer {
        return (delegate as Image.Plane).buffer
    }

    fun getPixelStride(): Int {
        return (delegate as Image.Plane).pixelStride
    }

    fun getRowStride(): Int {
        return (delegate as Image.Plane).rowStride
    }

    // The flag is never read. This constructor just leaves delegate null with the given kind.
    constructor(kind: Int, skipDelegate: Boolean) {
        this.kind = kind
    }

    // Only the request is kept, as delegate for the else branch of accept. The api argument is not
    // stored.
    constructor(api: RemoteApi, request: RemoteRequest) {
        kind = 9
        delegate = request
    }

    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    constructor(block: suspend (StreamCollector) -> Unit) {
        kind = 15
        delegate = block
    }

    // acquireUnstableContentProviderClient returns null when no provider matches the uri, which
    // query and close both handle.
    constructor(context: Context, uri: Uri) {
        kind = 29
        delegate = context.contentResolver.acquireUnstableContentProviderClient(uri)
    }

    companion object {
        @JvmStatic
        fun wrapImage(image: CameraImage?): SettableCameraImage? {
            if (image == null) {
                return null
            }
            val tagBundle = TagBundle.emptyBundle()
            return SettableCameraImage(
                image,
                Size(image.getWidth(), image.getHeight()),
                ImageDetails(ImageMetadata(null, tagBundle, image.imageInfo().details()))
            )
        }
    }
}
