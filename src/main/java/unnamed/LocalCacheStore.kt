/*
 * Acts as one object with several unrelated roles, chosen by which constructor runs: each
 * constructor fixes an integer kind and a single untyped delegate, and every method casts that
 * delegate to the one type it needs. Only the methods that match the constructed delegate can be
 * called; any other method fails its cast. Some roles keep state in the delegate itself: the
 * activation methods replace it with a new Activation, and takePending removes entries from its
 * map. The companion functions are stateless and handle map tile decoding and layering, per-mode
 * timing windows and default filter lists.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.widget.LinearLayout
import android.widget.TextView
import app.belleto.app.Decoder
import app.belleto.app.LocalCacheDatabase
import app.belleto.app.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.GeneralSecurityException
import java.time.Instant
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.BooleanSupplier
import java.util.function.Consumer

class LocalCacheStore : Consumer<String?>, ResponseBodyReader, LibXrayHandle {
    /**
     * Holds the one collaborator for the current role. Every method casts it to the type it
     * expects, so a method called on an instance built for another role throws ClassCastException.
     * startActivation, updateOptions and restoreActivation reassign it.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Fixed at construction. The radio methods read it to choose a backend: 14 and 15 cast the
     * delegate to IcomBackend, and every other value casts it to CatBackend.
     */
    @JvmField
    val kind: Int

    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Always ends with a CallsignCache as the delegate. If the database cannot be opened, it uses
     * a preferences-only CallsignCache. If the reference dataset fails, the callsign dataset is
     * still set up. Both RuntimeException and LinkageError are caught at each step, so a missing
     * native or class dependency also degrades instead of failing construction.
     */
    constructor(context: Context?, filesDir: File?, prefs: SharedPreferences?, diagnostics: Consumer<String>, errorHandler: SwitchedCallback) : this(17, null) {
        // A missing dependency is reported through Log2.fail. If that call returns, construction
        // ends with a NullPointerException.
        if (context == null || filesDir == null || prefs == null) {
            Log2.fail("Local cache dependencies are required.")
            throw NullPointerException()
        }

        val referenceFile = File(filesDir, "activity-reference-cache.tsv")
        val rawDb: LocalCacheDatabase
        try {
            rawDb = LocalCacheDatabase.getInstance(context)
        } catch (exception: RuntimeException) {
            // Diagnostic lines are pipe-separated key=value records. They carry only the
            // exception's simple class name, never its message.
            diagnostics.accept(
                "LOCAL_CACHE|event=DATABASE_UNAVAILABLE|error=" +
                    exception.javaClass.getSimpleName()
            )
            JsonFile(referenceFile)
            this.delegate = CallsignCache(prefs, diagnostics)
            return
        } catch (exception: LinkageError) {
            diagnostics.accept(
                "LOCAL_CACHE|event=DATABASE_UNAVAILABLE|error=" +
                    exception.javaClass.getSimpleName()
            )
            JsonFile(referenceFile)
            this.delegate = CallsignCache(prefs, diagnostics)
            return
        }

        // A failure here only loses the database-backed reference cache. Execution continues to
        // the callsign dataset below, which has its own fallback.
        try {
            ReferenceCache(rawDb, referenceFile, diagnostics, errorHandler)
        } catch (exception: RuntimeException) {
            diagnostics.accept(
                "LOCAL_CACHE|dataset=REFERENCE|event=UNAVAILABLE|error=" +
                    exception.javaClass.getSimpleName()
            )
            JsonFile(referenceFile)
        } catch (exception: LinkageError) {
            diagnostics.accept(
                "LOCAL_CACHE|dataset=REFERENCE|event=UNAVAILABLE|error=" +
                    exception.javaClass.getSimpleName()
            )
            JsonFile(referenceFile)
        }
        // Prefers the database-backed cache; after a failure it falls back to the same
        // preferences-only form as the database-unavailable path.
        var callsigns: CallsignCache
        try {
            callsigns = CallsignCache(rawDb, prefs, diagnostics, errorHandler)
        } catch (exception: RuntimeException) {
            diagnostics.accept(
                "LOCAL_CACHE|dataset=CALLSIGN|event=UNAVAILABLE|error=" +
                    exception.javaClass.getSimpleName()
            )
            callsigns = CallsignCache(prefs, diagnostics)
        } catch (exception: LinkageError) {
            diagnostics.accept(
                "LOCAL_CACHE|dataset=CALLSIGN|event=UNAVAILABLE|error=" +
                    exception.javaClass.getSimpleName()
            )
            callsigns = CallsignCache(prefs, diagnostics)
        }
        this.delegate = callsigns
    }

    constructor(kind: Int, delegate: Any?, extra: Any?) : this(kind, delegate)

    /**
     * The marker byte only selects this overload. Kind 11 leaves no delegate and kind 25 gets a
     * CopyOnWriteArrayList. Every other kind gets the HashMap that takePending casts to.
     */
    constructor(kind: Int, marker: Byte) : this(kind, null) {
        when (kind) {
            11 -> delegate = null
            25 -> {
                delegate = CopyOnWriteArrayList<Any?>()
                HashMap<Any?, Any?>()
            }
            else -> delegate = HashMap<Any?, Any?>()
        }
    }

    /**
     * Only timeKeeper is kept, as the delegate that waitWhile reads its clock from. The two clock
     * suppliers are not stored.
     */
    constructor(timeKeeper: CancelableClock, firstClock: ClockSupplier, secondClock: ClockSupplier) : this(12, timeKeeper)

    constructor(kind: Int, marker: Char) : this(kind, null)

    /**
     * Only the textViews array is stored as the delegate; the individual views and the layout are
     * not kept.
     */
    constructor(
        firstText: TextView,
        secondText: TextView,
        thirdText: TextView,
        fourthText: TextView,
        fifthText: TextView,
        sixthText: TextView,
        layout: LinearLayout,
        seventhText: TextView,
        eighthText: TextView,
        ninthText: TextView,
        tenthText: TextView,
        textViews: Array<TextView>
    ) : this(22, textViews)

    /**
     * The TaskState gets a fresh IntArray of the given length and serves as the delegate for
     * collect.
     */
    constructor(capacity: Int) : this(28, TaskState(IntArray(capacity)))

    /**
     * Copies the waterfall while holding its lock, so a writer that uses the same lock cannot
     * change rows or flags partway through the copy. The new frame replaces
     * MainActivity.lastSpectrumFrame only when a waterfall exists; otherwise the previous frame
     * stays in place.
     */
    fun publishWaterfallSnapshot() {
        val waterfall = (delegate as MainActivityBridge).activity.views.waterfall
        var snapshot: SpectrumFrame? = null
        if (waterfall != null) {
            snapshot = synchronized(waterfall.lock) {
                val rows = waterfall.waterfallBuffer
                val background = waterfall.backgroundColor
                // The source is a ring buffer of rows, each width ints long. The output has the
                // same total size, and every row starts as the background color.
                val source = rows.rows as IntArray
                val pixels = IntArray(source.size)
                Arrays.fill(pixels, background)
                // rows are aligned to the bottom of the 320-row image
                val firstRow = 320 - rows.count
                for (row in 0 until rows.count) {
                    val ringIndex = rows.rowIndex(row)
                    val width = rows.width
                    System.arraycopy(source, ringIndex * width, pixels, (firstRow + row) * width, width)
                }
                val flagRows = waterfall.waterfallBuffer
                // Holds one flag byte per image row, bottom-aligned in the same way as the pixel
                // rows.
                val flags = ByteArray(320)
                val firstFlag = 320 - flagRows.count
                for (row in 0 until flagRows.count) {
                    flags[firstFlag + row] = (flagRows.flags as ByteArray)[flagRows.rowIndex(row)]
                }
                // The spectrum is cloned so the frame does not share an array that the tracker
                // keeps changing. A missing spectrum stays null in the frame.
                val spectrum = waterfall.noiseTracker.holder as DoubleArray?
                val spectrumCopy = spectrum?.clone()
                val rowCount = waterfall.waterfallBuffer.count
                SpectrumFrame(pixels, flags, spectrumCopy, rowCount)
            }
        }
        if (snapshot != null) {
            MainActivity.lastSpectrumFrame = snapshot
        }
    }

    /**
     * Does nothing when the requested state equals the current one. Each real change bumps the
     * generation counter under the scheduler's lock.
     */
    fun setContinuousCw(continuous: Boolean) {
        val scheduler = delegate as Decoder
        synchronized(scheduler.lock) {
            if (scheduler.continuousCwActive != continuous) {
                scheduler.continuousCwActive = continuous
                scheduler.generation += 1L
                val executor = scheduler.executor
                if (continuous) {
                    // queued decode jobs are dropped and reported as canceled
                    for (runnable in executor.queue) {
                        // A note is written only when remove() returns true, that is, when the
                        // task was still queued. A task a worker already took is not reported as
                        // canceled.
                        if (runnable is PrioritizedTask && scheduler.executor.queue.remove(runnable)) {
                            val request = runnable.task
                            scheduler.reporter.setWindowNote(
                                request.mode,
                                request.receiveStartMs,
                                request.stage,
                                "canceled: continuous CW receive selected"
                            )
                        }
                    }
                } else {
                    // Leaving continuous mode removes the queued entries that FilterPredicate(5)
                    // accepts, and writes no window notes.
                    executor.queue.removeIf(FilterPredicate(5))
                }
            }
        }
    }

    /**
     * Requires an active activation; otherwise it reports through Failures.failState and returns
     * null. When canUpdate() is false, the existing activation is stored again and returned
     * unchanged. Otherwise a copy carrying the new options replaces it.
     */
    fun updateOptions(options: StatusFlags?): Activation? {
        if ((delegate as Activation).isActive()) {
            var activation = delegate as Activation
            if (activation.canUpdate()) {
                activation = Activation(
                    activation.id,
                    activation.program,
                    activation.references,
                    activation.startedAtMillis,
                    activation.endedAtMillis,
                    activation.comment,
                    options,
                    true
                )
            }
            delegate = activation
            return activation
        }
        Failures.failState("No activation is active")
        return null
    }

    /**
     * The backup bytes are zeroed in the finally block, so key material is cleared whether signing
     * succeeds or throws. Without a backup, it reports through Failures.fail and returns null.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun signRecord(password: String?, record: LotwReportState, timeMillis: Long): ByteArray? {
        val keyBytes = (delegate as LotwBackupStore).readBackup()
        if (keyBytes != null) {
            try {
                return LotwSigner.buildSignedRecord(
                    TqslBackups.findSigningCertificate(keyBytes, timeMillis, password, record.checkedAt),
                    record
                )
            } finally {
                Arrays.fill(keyBytes, 0.toByte())
            }
        }
        Failures.fail("Import a TQSL backup first.")
        return null
    }

    /** Returns true once the deadline passes while the condition still holds. */
    @Throws(InterruptedException::class)
    fun waitWhile(deadlineMillis: Long, condition: BooleanSupplier): Boolean {
        while (condition.asBoolean) {
            // Measured against the CancelableClock's clock, so deadlineMillis must come from that
            // same clock.
            val remaining = deadlineMillis - (delegate as CancelableClock).clock.asLong
            if (remaining <= 0L) {
                return true
            }
            // Sleeps at most 20 ms between checks. With 45 ms remaining it sleeps 20, 20 and then
            // 5, and the condition is re-checked before each sleep.
            Thread.sleep(Math.min(remaining, 20L))
        }
        return false
    }

    /**
     * Validates the whole request before changing state. An already active activation or a
     * reference count over a program's limit throws. An unknown program, a malformed reference or
     * no reference for the chosen program reports through Log2.fail and returns null. Only a fully
     * valid request replaces the delegate.
     */
    fun startActivation(
        program: ProgramId?,
        references: List<ActivityReference?>?,
        startMillis: Long,
        manual: Boolean,
        options: StatusFlags?
    ): Activation? {
        if ((delegate as Activation).isActive()) {
            throw IllegalStateException("End the active " + (delegate as Activation).programName() + " activation first")
        }
        if (!ActivationPrograms.isKnown(program)) {
            Log2.fail("Activation program is no longer available")
            return null
        }
        val info = ActivationPrograms.require(program)
        val counts = LinkedHashMap<ProgramId, Int>()
        var firstReference = ""
        var matching = 0
        if (references != null) {
            for (entry in references) {
                if (entry == null) {
                    continue
                }
                val reference = entry.reference
                val entryProgram = entry.program
                val entryInfo = ActivationPrograms.require(entryProgram)
                val limit = entryInfo.maxReferences
                val name = entryInfo.displayName
                if (!ActivationPrograms.isKnown(entryProgram)) {
                    Log2.fail("Activation program is no longer available")
                    return null
                }
                if (!entryInfo.referenceValidator.matchesAll(reference)) {
                    Log2.fail(name + " reference format is invalid")
                    return null
                }
                // Counts are kept per program. For example, with a limit of 2, a third reference
                // for the same program throws IllegalArgumentException rather than failing softly.
                val count = counts.getOrDefault(entryProgram, 0) + 1
                if (count > limit) {
                    throw IllegalArgumentException(name + " permits at most " + limit + " references")
                }
                counts[entryProgram] = count
                // Only references belonging to the chosen program count toward matching. The first
                // of them supplies the slug, and later ones are only counted.
                if (program == entryProgram) {
                    if (firstReference.isEmpty()) {
                        firstReference = reference
                    }
                    matching++
                }
            }
        }
        if (matching == 0) {
            Log2.fail(info.displayName + " requires an activation reference")
            return null
        }
        if (program == null) {
            Log2.fail("Activation program is required")
            return null
        }
        val uuid = UUID.randomUUID()
        // Runs of characters other than A to Z and 0 to 9 become single dashes, and dashes at
        // either end are trimmed. For example, "/US 1234/" becomes "-US-1234-" and then "US-1234".
        val slug = BelletoUtils.normalizeUpper(firstReference)
            .replace(Regex("[^A-Z0-9]+"), "-")
            .replace(Regex("(^-+|-+\$)"), "")
        if (slug.isEmpty()) {
            Log2.fail("Activation reference is required")
            return null
        }
        if (uuid == null) {
            Log2.fail("Activation identity entropy is required")
            return null
        }
        // Takes the first 8 hex digits of the random UUID with its dashes removed; these are
        // uppercased below.
        val shortId = uuid.toString().replace("-", "").substring(0, 8)
        val locale = Locale.US
        val upperShortId = shortId.uppercase(locale)
        // The id has the form code-slug-timestamp-milliseconds-shortId. floorMod keeps the
        // millisecond part in 0 to 999 even for negative times, and %03d pads it, so 7 becomes
        // "007".
        val activation = Activation.fromProgram(
            program,
            references,
            startMillis,
            program.code + "-" + slug + "-" +
                TimestampFormat.FILE_TIMESTAMP.format(Instant.ofEpochMilli(startMillis)) + "-" +
                String.format(locale, "%03d", Math.floorMod(startMillis, 1000L)) +
                "-" + upperShortId,
            manual,
            options,
            true
        )
        delegate = activation
        return activation
    }

    /**
     * Removes the list for the key, so each pending list is handed out only once. An unknown key
     * yields an empty list. A null element makes requireNonNull throw. The result is a read-only
     * copy, detached from the map.
     */
    @Synchronized
    fun takePending(key: String?): List<Any> {
        @Suppress("UNCHECKED_CAST")
        val pending = (delegate as HashMap<String?, ArrayList<Any?>?>).remove(key)
        val result: List<Any>
        if (pending == null) {
            result = Collections.emptyList()
        } else {
            val copy = ArrayList<Any>(pending.size)
            for (item in pending) {
                copy.add(Objects.requireNonNull<Any>(item))
            }
            result = Collections.unmodifiableList(copy)
        }
        return result
    }

    /**
     * Forwards each message to the OperatorService2 delegate's traceObd.
     */
    override fun accept(message: String?) {
        (delegate as OperatorService2).traceObd(message)
    }

    /**
     * This and the similar radio methods below route by kind, with 14 and 15 going to IcomBackend
     * and others to CatBackend. refresh, readMode and setRfPower cast to CatBackend
     * unconditionally. tune and modelDescription cast to IcomBackend whatever the kind.
     */
    @Throws(IOException::class)
    override fun readStatus(): RadioStatus2? {
        return when (kind) {
            14, 15 -> (delegate as IcomBackend).queryStatus()
            else -> (delegate as CatBackend).queryStatus()
        }
    }

    @Throws(IOException::class)
    override fun setFrequency(frequencyHz: Long): CommandResult? {
        return when (kind) {
            14, 15 -> (delegate as IcomBackend).tuneTo(frequencyHz)
            else -> (delegate as CatBackend).tuneTo(frequencyHz)
        }
    }

    @Throws(IOException::class)
    override fun refresh(): CommandResult? {
        return (delegate as CatBackend).refreshState()
    }

    override fun setTransmit(keyed: Boolean): Int {
        return when (kind) {
            14, 15 -> (delegate as IcomBackend).keyTransmitter(keyed)
            else -> (delegate as CatBackend).keyTransmitter(keyed)
        }
    }

    @Throws(IOException::class)
    override fun readMode(): String? {
        return (delegate as CatBackend).queryMode()
    }

    override fun capabilities(): LikelihoodProfile? {
        return when (kind) {
            14, 15 -> (delegate as IcomBackend).loadCapabilities(false)
            else -> (delegate as CatBackend).loadCapabilities(false)
        }
    }

    override fun level(): Int {
        return when (kind) {
            14, 15 -> (delegate as IcomBackend).currentLevel()
            else -> (delegate as CatBackend).currentLevel()
        }
    }

    /**
     * This and the other session methods reach the SessionRegistry through the OperatorService2
     * delegate's registry field.
     */
    override fun clearSessions() {
        ((delegate as OperatorService2).registry as SessionRegistry).clearSessions()
    }

    override fun openSession(request: SessionRequest?): SessionHandle? {
        return ((delegate as OperatorService2).registry as SessionRegistry).openSession(request)
    }

    @Throws(IOException::class)
    override fun setRfPower(power: Int): Int {
        return (delegate as CatBackend).writeLevel(intArrayOf(20, 10), power, "RF power")
    }

    override fun closeSession(handle: SessionHandle?, reason: String?) {
        ((delegate as OperatorService2).registry as SessionRegistry).closeSession(handle, reason)
    }

    @Throws(IOException::class)
    override fun tune(): CommandResult? {
        return when (kind) {
            14 -> (delegate as IcomBackend).startTuner()
            else -> (delegate as IcomBackend).startTuner()
        }
    }

    override fun modelDescription(): String? {
        return when (kind) {
            14 -> (delegate as IcomBackend).modelName()
            else -> (delegate as IcomBackend).modelName()
        }
    }

    override fun postEvent(event: SessionEvent?): Boolean {
        return ((delegate as OperatorService2).registry as SessionRegistry).postEvent(event)
    }

    /**
     * A backup counts as present if either the base file or its ".bak" sibling exists. The check
     * runs under the store's monitor.
     */
    fun hasBackup(): Boolean {
        val store = delegate as LotwBackupStore
        return synchronized(store) {
            val baseFile = store.backupFile.baseFile
            baseFile.exists() || File(baseFile.path + ".bak").exists()
        }
    }

    /**
     * Checks the password by signing a throwaway record at the given time. Signing errors
     * propagate to the caller, and the signed bytes are zeroed straight away. A null result from
     * signRecord makes the !! throw NullPointerException.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun checkPassword(timeMillis: Long, password: String?) {
        Arrays.fill(
            signRecord(password, LotwReportState(0, timeMillis, "W1AW", "20M", "14.074", "FT8"), timeMillis)!!,
            0.toByte()
        )
    }

    suspend fun collect(collector: ValueCollector) {
        (delegate as TaskState).collect(collector)
    }

    /**
     * Fetches one layer per URL that the source yields for the tile. It revalidates each layer
     * against the matching entry in the previous result, then composes a bitmap from all layers.
     */
    @Throws(IOException::class)
    fun loadTile(source: MapTileSource, zoom: Int, x: Int, y: Int, previous: CachedValue?, previousBitmap: Bitmap?): TileResult {
        val tiles = ArrayList<MapTile?>()
        // Can stay true only when a previous result exists and every URL's response is the
        // identical cached object from a 304.
        var unchanged = previous != null
        for (url in source.urlsFor(zoom, x, y)) {
            var cached: MapTile? = null
            if (previous != null) {
                @Suppress("UNCHECKED_CAST")
                for (candidate in previous.value as List<MapTile>) {
                    if (candidate.url == url) {
                        cached = candidate
                        break
                    }
                }
            }
            // The delegate here is itself a LocalCacheStore, whose own delegate opens the
            // connections.
            val client = delegate as LocalCacheStore
            var connection: HttpURLConnection? = null
            val tile: MapTile? = try {
                val open = (client.delegate as ConnectionFactory).openConnection2(URL(url))
                connection = open
                open.connectTimeout = 5000
                open.readTimeout = 8000
                // Redirects are not followed, so any 3xx response reaches the status check below
                // and throws.
                open.instanceFollowRedirects = false
                open.setRequestProperty("User-Agent", "BelleTo Android map")
                var conditional = false
                if (cached != null) {
                    val lastModified = cached.lastModified
                    val etag = cached.etag
                    if (cached.url == url) {
                        // An ETag takes precedence over Last-Modified, and at most one validator
                        // header is sent.
                        if (etag.isNotEmpty()) {
                            open.setRequestProperty("If-None-Match", etag)
                            conditional = true
                        } else if (lastModified.isNotEmpty()) {
                            open.setRequestProperty("If-Modified-Since", lastModified)
                            conditional = true
                        }
                    }
                }
                val responseCode = open.responseCode
                // A 304 is accepted only when a validator was sent. Any other status besides 200
                // throws IOException, which ends the whole tile load.
                if (responseCode == 304 && conditional) {
                    cached
                } else {
                    if (responseCode != 200) {
                        throw IOException("Map service returned HTTP " + responseCode)
                    }
                    open.inputStream.use { input ->
                        val etag = open.getHeaderField("ETag")
                        val lastModified = open.getHeaderField("Last-Modified")
                        val buffer = ByteArrayOutputStream(32768)
                        val chunk = ByteArray(8192)
                        var data: ByteArray?
                        while (true) {
                            val read = input.read(chunk)
                            if (read >= 0) {
                                // Limits the body to 1,048,576 bytes. For example, with 1,044,000
                                // bytes already buffered, another 8,192-byte read would reach
                                // 1,052,192 and fail instead of being written. If Failures.fail
                                // returns, the tile is built with null data.
                                if (buffer.size() + read <= 1048576) {
                                    buffer.write(chunk, 0, read)
                                    continue
                                }
                                Failures.fail("Map tile exceeds size limit")
                            } else {
                                if (buffer.size() != 0) {
                                    data = buffer.toByteArray()
                                    break
                                }
                                Failures.fail("Empty map tile")
                            }
                            data = null
                            break
                        }
                        MapTile(url, etag, lastModified, data)
                    }
                }
            } finally {
                // Runs on every path, including the 304 reuse and thrown errors.
                connection?.disconnect()
            }
            unchanged = unchanged && tile === cached
            tiles.add(tile)
        }
        val bundle = CachedValue(0L, tiles)
        // Reuses the previous bitmap only when nothing changed and one was supplied; otherwise it
        // decodes again.
        val bitmap = if (unchanged && previousBitmap != null) previousBitmap else composeTiles(bundle)
        return TileResult(bitmap, bundle)
    }

    /**
     * With a valid station callsign, the list starts with a calling message that repeats the
     * callsign three times and then the bare callsign. "P2P" and "TU 73" are always added.
     */
    fun buildMessages(): List<TextMessage> {
        val messages = ArrayList<TextMessage>()
        val callsign = (delegate as TaskSupplier).get() as String?
        try {
            val normalized = Callsigns.normalize(callsign)
            messages.add(TextMessage.parse("CQ CQ CQ POTA " + normalized + " " + normalized + " " + normalized))
            messages.add(TextMessage.parse(Callsigns.normalize(callsign)))
        } catch (exception: IllegalArgumentException) {
            // an invalid station callsign leaves out the calling messages
        }
        messages.add(TextMessage.parse("P2P"))
        messages.add(TextMessage.parse("TU 73"))
        val copy = ArrayList<TextMessage>(messages.size)
        for (message in messages) {
            copy.add(Objects.requireNonNull(message))
        }
        return Collections.unmodifiableList(copy)
    }

    /**
     * A null or inactive activation is replaced by Activation.none(), so the delegate is never
     * null afterwards.
     */
    fun restoreActivation(activation: Activation?) {
        delegate = if (activation == null || !activation.isActive()) Activation.none() else activation
    }

    companion object {
        @JvmStatic
        fun composeTiles(bundle: CachedValue): Bitmap? {
            @Suppress("UNCHECKED_CAST")
            val tiles = bundle.value as List<MapTile>
            if (tiles.size == 1) {
                return decodeTile(tiles[0].data.clone())
            }
            val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(bitmap)
                // layers are drawn over each other in list order
                for (tile in tiles) {
                    val layer = decodeTile(tile.data.clone())!!
                    try {
                        canvas.drawBitmap(layer, 0.0f, 0.0f, null)
                    } finally {
                        layer.recycle()
                    }
                }
                return bitmap
            } catch (e: Throwable) {
                bitmap.recycle()
                throw e
            }
        }

        @JvmStatic
        fun decodeTile(encoded: ByteArray): Bitmap? {
            if (encoded.size != 0 && encoded.size <= 1048576) {
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
                if (bounds.outWidth == 256 && bounds.outHeight == 256) {
                    val options = BitmapFactory.Options()
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    val decoded = BitmapFactory.decodeByteArray(encoded, 0, encoded.size, options)
                    if (decoded != null && decoded.width == 256 && decoded.height == 256) {
                        return decoded
                    }
                    decoded?.recycle()
                    Failures.fail("Map tile decode failed validation")
                    return null
                }
                Failures.fail("Map tile dimensions must be 256 by 256 pixels")
                return null
            }
            Failures.fail("Map tile has an invalid encoded size")
            return null
        }

        @JvmStatic
        fun forEachSafely(items: List<Any?>, action: Consumer<Any?>) {
            for (item in items) {
                try {
                    action.accept(item)
                } catch (e: RuntimeException) {
                    // a failing item does not stop the others
                } catch (e: LinkageError) {
                    // a failing item does not stop the others
                }
            }
        }

        @JvmStatic
        fun defaultFilters(): List<TrafficFilter> {
            return Collections.unmodifiableList(
                arrayListOf(TrafficFilter.ALL, TrafficFilter.CQS, TrafficFilter.MY_TRAFFIC, TrafficFilter.POTA_SOTA)
            )
        }

        @JvmStatic
        fun computeWindowMillis(mode: FtMode): Long {
            val period = mode.periodMillis
            val limit: Long
            if (mode == FtMode.FT8) {
                limit = 14700L
            } else {
                val margin = if (mode == FtMode.FT2) 200L else if (mode == FtMode.FT4) 550L else 750L
                limit = Math.min(period, mode.frameMs() + margin)
            }
            return Math.min(period, limit)
        }
    }
}
