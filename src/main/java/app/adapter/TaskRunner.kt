/*
 * Runs one deferred action chosen by taskId, casting target and payload to the types that branch
 * expects, so every construction must pair an id with matching objects or the cast throws
 * ClassCastException. The branches attach camera input and output surfaces to GL-backed
 * processors, move queue entries from pending to active, forward scanner results and errors to
 * method results, event sinks or a messenger, report print job outcomes, compress image bytes,
 * post webview JavaScript channel messages and copy streams. No state is shared between branches
 * beyond the two fields, and each branch touches only the objects it is handed.
 */
package app.adapter

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.view.Surface
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.ValueCallback
import bridge.MessageChannel
import callbacks.OutputCloseAction
import camera.StartResult
import collect.Lists
import collect.Maps
import compressor.CompressPlugin
import core.DualSurfaceProcessor
import core.DualSurfaceReleaseListener
import dispatch.Dispatcher
import exif.ExifReader
import formats.FormatRegistry
import functional.Consumer
import gl.GlUtils
import imaging.CompressTask
import logging.Logger
import messaging.EventSink
import messaging.Messenger
import messaging.MethodCodec
import pairs.KeyValue
import plugin.EventData
import plugin.MethodResult
import printing.PrintJobWatcher
import processing.SurfaceOutput
import processing.SurfaceProcessor
import processing.SurfaceReleaseListener
import queue.JobTarget
import queue.QueueEntry
import queue.QueueManager
import queue.QueuedJob
import scanner.AlreadyStartedException
import scanner.CameraException
import scanner.NoCameraException
import scanner.ScannerHandler
import scanner.ScannerStreamHandler
import support.Converters
import support.DebugLog
import text.FontCallback
import webview.JavaScriptChannel
import webview.ReplyHandler
import webview.ResultCallback
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.concurrent.atomic.AtomicReference
import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

/**
 * Runnable that performs one of several deferred actions, selected by [taskId],
 * on the given [target] and [payload].
 */
class TaskRunner(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val taskId: Int
) : Runnable {
    /**
     * Runs on whatever thread the instance is posted to; ids 9 and 11 call GlUtils.checkGlThread,
     * so those two must run on the renderer's GL thread.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                // The callback is handed the observer itself; a null payload throws
                // NullPointerException through the non-null assertion.
                val observer = target as StateObserver
                (payload as ValueCallback?)!!.onValue(observer)
            }
            1 -> {
                (target as ReleaseHandle).release()
                // The target is always released first; the payload handle is optional and released
                // only when present.
                val other = payload as ReleaseHandle?
                other?.release()
            }
            2 -> {
                val listener = target as StateListener
                (payload as ValueCallback?)!!.onValue(listener)
            }
            // The payload may be null and is passed on unchanged.
            3 -> (target as SurfaceRequestHandler).handle(payload as SurfaceRequest?)
            // Ids 4 and 5 both send the payload unchanged to the dispatcher's sink.
            4 -> (target as Dispatcher).sink.send(payload)
            5 -> (target as Dispatcher).sink.send(payload)
            6 -> {
                val entry = target as QueueEntry
                val job = payload as QueuedJob
                // The job is prepared before it is attached to the entry, and onChanged fires
                // last, so anything it triggers sees a prepared job already in place.
                job.prepare.run()
                entry.job = job
                entry.onChanged.run()
            }
            7 -> {
                val manager = target as QueueManager
                val entry = payload as QueueEntry?
                synchronized(manager) {
                    // The active set is copied before the new entry is added, so the loop below
                    // updates only entries that were already active and the new entry is not
                    // updated twice.
                    val snapshot = HashSet(manager.active)
                    // Both collections change under the manager's monitor, so other code
                    // synchronizing on the same manager never sees an entry in both or neither.
                    manager.pending.remove(entry)
                    manager.active.add(entry)
                    val job = entry!!.job
                    val owner = job?.owner
                    // The key mapping is dropped when there is no job, no owner, or the owner's
                    // JobTarget is not retained; with a retained owner the key stays. Example: job
                    // with key k whose owner is not retained, so jobsByKey loses k.
                    if (job == null || owner == null || !(owner.value as JobTarget).isRetained()) {
                        if (job?.key() != null) {
                            manager.jobsByKey.remove(job.key())
                        }
                    }
                    // The newly active entry is updated first, then each entry from the snapshot.
                    manager.update(entry)
                    for (other in snapshot) {
                        manager.update(other)
                    }
                }
            }
            8 -> {
                val processor = target as SurfaceProcessor
                val executor = processor.executor
                val output = payload as SurfaceOutput
                // The returned surface is registered with the renderer before it is stored in
                // outputSurfaces under the output that produced it.
                val surface = output.getSurface(executor, OutputCloseAction(processor, output, 1))
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }
            9 -> attachSurface()
            // The AtomicReference is read when the task runs, not when it was created, and must
            // hold a Consumer of OutputEvent by then.
            10 -> {
                val output = target as SurfaceOutput
                ((payload as AtomicReference<*>).get() as Consumer<OutputEvent>).accept(OutputEvent(output))
            }
            11 -> {
                val processor = target as DualSurfaceProcessor
                // The input count rises before the GL checks, so it is incremented even if a check
                // below throws.
                processor.inputSurfaceCount++
                val request = payload as SurfaceRequest
                val renderer = processor.renderer
                GlUtils.checkInitState(renderer.initialized, true)
                GlUtils.checkGlThread(renderer.glThread)
                val primary = request.isPrimary
                // Primary requests bind to the renderer's primary texture id, all others to the
                // secondary one.
                val textureId = if (primary) renderer.primaryTextureId else renderer.secondaryTextureId
                val texture = SurfaceTexture(textureId)
                val size = request.resolution
                // The buffer size follows the requested resolution, e.g. a 1280x720 request gives
                // a 1280x720 default buffer.
                texture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(texture)
                val releaseListener = DualSurfaceReleaseListener(processor, texture, surface)
                // The release listener is given the texture and surface so both can be dealt with
                // when the requester lets go of the surface.
                request.provideSurface(surface, processor.executor, releaseListener)
                if (primary) {
                    processor.primaryTexture = texture
                } else {
                    processor.secondaryTexture = texture
                    // In this branch only the secondary texture registers the processor as
                    // frame-available listener, on processor.handler; the primary texture is
                    // stored without one.
                    texture.setOnFrameAvailableListener(processor, processor.handler)
                }
            }
            12 -> {
                val processor = target as DualSurfaceProcessor
                val executor = processor.executor
                val output = payload as SurfaceOutput
                // Same as id 8 but for the dual processor, with 2 as the close action's last
                // argument.
                val surface = output.getSurface(executor, OutputCloseAction(processor, output, 2))
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }
            13 -> {
                // If the relay has no handle yet the payload is dropped.
                val sink = (target as Relay).handle as EventSink?
                sink?.success(payload as Serializable?)
            }
            14 -> {
                val sink = (target as Relay).handle as EventSink?
                if (sink != null && !sink.done.get()) {
                    // The error goes out only if the sink is not done and is still the one held in
                    // the owner's AtomicReference, so a replaced sink emits nothing.
                    val owner = sink.owner
                    if ((owner.second as AtomicReference<*>).get() === sink) {
                        val channelParts = owner.third as Trio
                        val messenger = channelParts.first as Messenger
                        val message = payload as String?
                        val buffer = (channelParts.second as MethodCodec)
                            .encodeErrorEnvelope("MOBILE_SCANNER_BARCODE_ERROR", message, null)
                        // The encoded error envelope is sent straight through the messenger on the
                        // channel name stored as the third part.
                        messenger.send(channelParts.third as String?, buffer)
                    }
                }
            }
            15 -> {
                val sink = (target as ScannerStreamHandler).sink
                // A null sink drops the event; otherwise the event data is converted by Converters
                // before sending.
                sink?.success(Converters.toMessage(payload as EventData?))
            }
            16 -> {
                val handler = target as ScannerHandler
                val result = handler.pendingResult
                result?.error("MOBILE_SCANNER_BARCODE_ERROR", payload as String?, null)
                // Clearing pendingResult after use means a later result or error for the same
                // request finds nothing to answer.
                handler.pendingResult = null
            }
            17 -> {
                val result = payload as StartResult
                // Builds the map returned on a successful start; size nests width and height, e.g.
                // 1920 and 1080 give size {width: 1920, height: 1080}.
                val textureId = KeyValue("textureId", result.textureId)
                val width = KeyValue("width", result.width)
                val size = KeyValue("size", Maps.mapOf(width, KeyValue("height", result.height)))
                val orientation = KeyValue("naturalDeviceOrientation", result.naturalDeviceOrientation)
                val cropAndRotation = KeyValue("handlesCropAndRotation", result.handlesCropAndRotation)
                val sensorOrientation = KeyValue("sensorOrientation", result.sensorOrientation)
                val torchState = KeyValue("currentTorchState", result.currentTorchState)
                val cameraCount = KeyValue("numberOfCameras", result.numberOfCameras)
                val map = Maps.mapOf(
                    textureId,
                    size,
                    orientation,
                    cropAndRotation,
                    sensorOrientation,
                    torchState,
                    cameraCount,
                    KeyValue("cameraDirection", result.cameraDirection)
                )
                (target as MethodResult).success(map)
            }
            18 -> {
                val error = target as Exception?
                val alreadyStarted = error is AlreadyStartedException
                val result = payload as MethodResult
                if (alreadyStarted) {
                    result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null)
                } else if (error is CameraException) {
                    result.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null)
                } else if (error is NoCameraException) {
                    result.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null)
                } else {
                    result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
                }
            }
            19 -> {
                val handler = target as ScannerHandler
                val result = handler.pendingResult
                if (result != null) {
                    val name = KeyValue("name", "barcode")
                    val barcodes = payload as List<*>?
                    result.success(Maps.mapOf(name, KeyValue("data", barcodes)))
                }
                // Cleared in every case, even when no result was pending.
                handler.pendingResult = null
            }
            20 -> {
                val watcher = target as PrintJobWatcher
                val job = watcher.printJob
                // PrintJobInfo states: 5 completed, 6 failed, 7 cancelled
                val state = if (job == null) 6 else job.info.state
                val pending = payload as BooleanArray?
                val listener = watcher.listener
                // Any non-terminal state calls no listener and leaves pending[0] unchanged; each
                // terminal state sets it to false after notifying.
                if (state == 5) {
                    listener.complete(watcher, true, null)
                    pending!![0] = false
                } else if (state == 7) {
                    listener.complete(watcher, false, null)
                    pending!![0] = false
                } else if (state == 6) {
                    listener.complete(watcher, false, "Unable to print")
                    pending!![0] = false
                }
            }
            21 -> {
                val watcher = target as PrintJobWatcher
                val job = watcher.printJob
                // Completion is reported only if the job exists and reports itself completed; the
                // exception message, possibly null, becomes the error text.
                val completed = job != null && job.isCompleted
                val message = (payload as Exception).message
                watcher.listener.complete(watcher, completed, message)
            }
            22 -> (target as FontCallback).onFontLoaded(payload as Typeface?)
            23 -> {
                val context = payload as Context?
                val task = target as CompressTask
                // Arguments are positional: bytes, width, height, quality, extra rotation,
                // auto-rotate flag, format id, keep-metadata flag and sample size; a short list or
                // wrong type throws before any reply is sent.
                val args = task.call.arguments as List<*>
                val bytes = args[0] as ByteArray
                val targetWidth = args[1] as Int
                val targetHeight = args[2] as Int
                val quality = args[3] as Int
                val extraRotation = args[4] as Int
                val autoRotate = args[5] as Boolean
                val formatId = args[6] as Int
                val keepMetadata = args[7] as Boolean
                val sampleSize = args[8] as Int
                var rotation = 0
                if (autoRotate) {
                    try {
                        // Any failure reading EXIF is swallowed and leaves rotation at 0.
                        rotation = ExifReader(ByteArrayInputStream(bytes)).rotationDegrees()
                    } catch (e: Exception) {
                    }
                }
                // A quarter turn swaps the requested dimensions
                val outWidth: Int
                val outHeight: Int
                // Example: a 800x600 target with EXIF rotation 90 becomes 600x800; rotations 0 and
                // 180 keep 800x600.
                if (rotation != 90 && rotation != 270) {
                    outWidth = targetWidth
                    outHeight = targetHeight
                } else {
                    outWidth = targetHeight
                    outHeight = targetWidth
                }
                // An unknown format id gets a null reply and no compression.
                val handler = FormatRegistry.handlers.get(formatId)
                if (handler == null) {
                    DebugLog.log("No support format.")
                    task.reply(null)
                } else {
                    // Rotations are added without normalising, e.g. extra 90 plus EXIF 270 gives
                    // 360.
                    val totalRotation = extraRotation + rotation
                    val stream = ByteArrayOutputStream()
                    try {
                        handler.compress(
                            context, bytes, stream, outWidth, outHeight, quality,
                            totalRotation, keepMetadata, sampleSize
                        )
                        // The compressed bytes are replied only after compress returns; any
                        // exception yields a null reply instead.
                        task.reply(stream.toByteArray())
                    } catch (e: Exception) {
                        if (CompressPlugin.showLog) {
                            e.printStackTrace()
                        }
                        task.reply(null)
                    } finally {
                        // The stream is closed on both the success and the failure path.
                        stream.close()
                    }
                }
            }
            24 -> {
                // A null result drops the payload.
                val result = target as MethodResult?
                result?.success(payload as Serializable?)
            }
            // Copies the input stream into the output stream through ExternalEmbedder.
            25 -> ExternalEmbedder.copyInput(target as InputStream?, payload as OutputStream?)
            26 -> reportTermination()
            27 -> {
                // The message goes out as a two-element list of the channel and the string, with
                // replies routed through ResultCallback(1) wrapped in ReplyHandler(…, 6).
                val callback = ResultCallback(1)
                val channel = target as JavaScriptChannel
                val api = channel.api
                val message = payload as String
                val registrar = api.registrar
                val codec = registrar.codec()
                val messenger = registrar.messenger as Messenger?
                MessageChannel(
                    messenger,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                    codec,
                    null
                ).send(Lists.listOf(channel, message), ReplyHandler(callback, 6))
            }
            // Writes the input stream into the process through ExternalParser.
            28 -> ExternalParser.writeToProcess(target as Process?, payload as InputStream?)
            else -> AsyncProcessor.startTotalCount(target as AsyncProcessor?, payload as TotalCounter?)
        }
    }

    private fun reportTermination() {
        // The payload is a string shown as the stack trace if termination fails.
        val subject = target as DeferrableSurface
        val result = payload as String?
        try {
            // Blocks until the surface's termination future completes.
            subject.terminationFuture.get()
            // Only on normal termination is the total count decremented and logged alongside the
            // used count.
            subject.logCounts(DeferrableSurface.TOTAL_COUNT.decrementAndGet(), DeferrableSurface.USED_COUNT.get(), "Surface terminated")
        } catch (e: Exception) {
            Logger.error("DeferrableSurface", "Unexpected surface termination for $subject\nStack Trace:\n$result")
            // The exception text is built under the surface lock so closed and useCount are read
            // together.
            synchronized(subject.lock) {
                throw IllegalArgumentException(
                    String.format(
                        "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                        subject,
                        subject.closed,
                        subject.useCount
                    ),
                    e
                )
            }
        }
    }

    private fun attachSurface() {
        val processor = target as SurfaceProcessor
        val request = payload as SurfaceRequest
        // The input count rises before the GL checks, so it counts even if a check throws.
        processor.inputSurfaceCount++
        val renderer = processor.renderer
        GlUtils.checkInitState(renderer.initialized, true)
        GlUtils.checkGlThread(renderer.glThread)
        val textureId = renderer.externalTextureId
        val texture = SurfaceTexture(textureId)
        texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
        val surface = Surface(texture)
        val executor = processor.executor
        val listener = InfoListener(processor, request, 4)
        // Listener and executor are set and the current transformation info read in one locked
        // block; if info already existed it is delivered right away through the executor, so the
        // listener does not miss it.
        synchronized(request.lock) {
            request.transformationListener = listener
            request.transformationExecutor = executor
            request.transformationInfo
        }?.let { executor.execute(ListenerTask(listener, it, 1)) }
        // The surface is provided only after the listener is in place, with a release listener
        // holding the request, texture and surface.
        request.provideSurface(surface, processor.executor, SurfaceReleaseListener(processor, request, texture, surface))
        // The processor receives frame callbacks for this texture on its handler.
        texture.setOnFrameAvailableListener(processor, processor.handler)
    }
}
