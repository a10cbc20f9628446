/*
 * Collects stand-alone helpers used across the app. They cover grid locators (parse, validate,
 * encode, measure distance), QSO keys, reference lists packed as JSON in URL-safe Base64, and a
 * tagged binary format for string-keyed maps. Also here are error categories and receipt
 * summaries, Android view builders, and coroutine plumbing: a blocking runner that parks the
 * caller, channel selection, and uncaught-failure reporting. Several methods chain.
 * isValidGridSquare and gridDistanceKm go through parseGridLocation. serializeData writes each
 * entry with writeEntry and deserializeData reads it back with readValue in the same tag order.
 * handleOpenActivationIntent passes each reference string to parseReferenceEntry.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object ActivationUtils {
    /**
     * Runs action with cause as its argument. A throw from action is rethrown as is, with cause
     * attached as suppressed so the caller sees both. When action returns normally, nothing is
     * thrown here, even if cause is non-null.
     */
    @JvmStatic suspend fun invokeSafely(collector: FlowCollector, action: suspend FlowCollector.(Throwable?) -> Unit, cause: Throwable?) {
        try {
            collector.action(cause)
        } catch (e: Throwable) {
            // The identity check keeps an exception from being added to itself as suppressed.
            if (cause != null && cause !== e) {
                e.addSuppressed(cause)
            }
            throw e
        }
    }

    /**
     * Only 4 or 6 characters pass after trimming and upper-casing, so "fn31pr" is accepted as
     * FN31PR. 2- and 8-character locators fail here, though isValidGridLocator accepts them. The
     * character ranges are checked by parseGridLocation.
     */
    @JvmStatic fun isValidGridSquare(value: String?): Boolean {
        val grid = value?.trim()?.uppercase(Locale.US) ?: return false
        return (grid.length == 4 || grid.length == 6) && parseGridLocation(grid) != null
    }

    /**
     * Checks each pair by position without computing coordinates: letters A–R, then digits, then
     * letters A–X, then digits. "JO62" passes, "JO6" fails on length and "SA00" fails because S
     * lies past R.
     */
    @JvmStatic fun isValidGridLocator(value: String?): Boolean {
        val grid = value?.trim()?.uppercase(Locale.US) ?: return false
        val length = grid.length
        return (length == 2 || length == 4 || length == 6 || length == 8) &&
            grid.substring(0, 2).matches(Regex("[A-R]{2}")) &&
            (length < 4 || grid.substring(2, 4).matches(Regex("[0-9]{2}"))) &&
            (length < 6 || grid.substring(4, 6).matches(Regex("[A-X]{2}"))) &&
            (length < 8 || grid.substring(6, 8).matches(Regex("[0-9]{2}")))
    }

    /**
     * Shifts longitude into 0..360 and latitude into 0..180, then takes 20°×10° fields, 2°×1°
     * squares and 1/12°×1/24° subsquares. Example: latitude 40.5, longitude −74.0 give remainders
     * 106 and 130.5. 106/20 = 5 → F and 130.5/10 = 13 → N. Field remainders 6 and 0.5 give '3' and
     * '0'. The subsquares are 0 → A and 0.5/(1/24) = 12 → M, so the result is "FN30AM".
     */
    @JvmStatic fun toGridLocator(latitude: Double, longitude: Double, fieldCount: Int): String {
        // Any fieldCount below 6, including zero or negative, gives four characters. Eight are
        // never produced.
        val characters = if (fieldCount >= 6) 6 else 4
        // nextDown keeps 180° and 90° inside the last field, so they never produce a letter past
        // R. It is taken after the shift: nextDown(180.0) + 180.0 rounds back up to 360.0.
        val longitudeRemainder = java.lang.Math.min(Math.nextDown(360.0), java.lang.Math.max(-180.0, longitude) + 180.0)
        val latitudeRemainder = java.lang.Math.min(Math.nextDown(180.0), java.lang.Math.max(-90.0, latitude) + 90.0)
        val locator = StringBuilder(6)
        // The clamps above keep this index within 0..17, that is A..R.
        locator.append(('A'.code + (longitudeRemainder / 20.0).toInt()).toChar())
        locator.append(('A'.code + (latitudeRemainder / 10.0).toInt()).toChar())
        val lonField = longitudeRemainder % 20.0
        val latField = latitudeRemainder % 10.0
        locator.append(('0'.code + (lonField / 2.0).toInt()).toChar())
        locator.append(('0'.code + latField.toInt()).toChar())
        if (characters == 6) {
            // The subsquare letter is built lower-case and then upper-cased, so the whole locator
            // is upper-case, as parseGridLocation expects.
            locator.append(('a'.code + (lonField % 2.0 / (1.0 / 12.0)).toInt()).toChar().uppercaseChar())
            locator.append(('a'.code + (latField % 1.0 / (1.0 / 24.0)).toInt()).toChar().uppercaseChar())
        }
        return locator.toString()
    }

    /**
     * Null becomes "" rather than null. Locale.US keeps the case mapping independent of the device
     * language.
     */
    @JvmStatic fun trimUpper(value: String?): String {
        return value?.trim()?.uppercase(Locale.US) ?: ""
    }

    /**
     * Scales 0–255 to 0–100 with Math.round. 128 gives 50.2 → 50, 255 gives 100, and 1 gives 0.39
     * → 0. Out-of-range input throws instead of clamping.
     */
    @JvmStatic fun toRfPowerPercent(value: Int): Int {
        if (value !in 0..0xff) {
            throw IllegalArgumentException("Native RF power setting must be 0–255.")
        }
        return Math.round(value * 100f / 255f)
    }

    /**
     * Picks the first index whose running sum reaches random×total, with random clamped to 0..1.
     * For weights {1, 3} and random 0.5 the target is 2. The sum 1 falls short, then 4 reaches it,
     * so the result is index 1.
     */
    @JvmStatic fun weightedIndex(values: DoubleArray, random: Double): Int {
        val total = values.sum()
        // The negated test also catches a NaN total. An empty array sums to 0 and returns here.
        if (!(total > 0.0)) {
            return 0
        }
        val target = java.lang.Math.max(0.0, java.lang.Math.min(1.0, random)) * total
        var cumulative = 0.0
        values.forEachIndexed { index, value ->
            cumulative += value
            if (cumulative >= target) {
                return index
            }
        }
        // Reached only when the running sum never reaches the target.
        return values.size - 1
    }

    /**
     * Null, empty or all-whitespace text gives "UNSPECIFIED". Matching is by substring, in branch
     * order, so the first hit wins. "LOGIN TIMEOUT" → AUTHENTICATION, "DUPLICATE CALLSIGN" →
     * DUPLICATE, and "GENERATE" contains RATE → RETRY. These categories are the set
     * describeSubmissionStatus accepts as reasonCategory.
     */
    @JvmStatic fun toErrorCategory(message: String?): String {
        if (message == null || message.codePoints().allMatch { Character.isWhitespace(it) }) {
            return "UNSPECIFIED"
        }
        val uppercaseMessage = message.uppercase(Locale.US)
        return when {
            uppercaseMessage.contains("AUTH") ||
                uppercaseMessage.contains("CREDENTIAL") ||
                uppercaseMessage.contains("PASSWORD") ||
                uppercaseMessage.contains("LOGIN") -> "AUTHENTICATION"
            uppercaseMessage.contains("NETWORK") ||
                uppercaseMessage.contains("CONNECT") ||
                uppercaseMessage.contains("TIMEOUT") -> "CONNECTION"
            uppercaseMessage.contains("DUPLICATE") -> "DUPLICATE"
            uppercaseMessage.contains("READBACK") || uppercaseMessage.contains("VERIFY") || uppercaseMessage.contains("MISMATCH") -> "VERIFICATION"
            uppercaseMessage.contains("ACCOUNT") || uppercaseMessage.contains("CALLSIGN") -> "ACCOUNT"
            uppercaseMessage.contains("RATE") || uppercaseMessage.contains("RETRY") -> "RETRY"
            uppercaseMessage.contains("INVALID") || uppercaseMessage.contains("VALIDATION") -> "INVALID_RECORD"
            else -> "OTHER"
        }
    }

    /**
     * The spotter is preferred. The station is used only when the trimmed spotter is empty, and
     * both null give "".
     */
    @JvmStatic fun displayNameOf(spot: SpotMessage): String {
        val spotter = spot.spotter?.trim().orEmpty()
        val station = spot.station?.trim().orEmpty()
        return spotter.ifEmpty { station }.uppercase(Locale.US)
    }

    /**
     * Only RuntimeException and LinkageError are caught. Other Errors propagate. fallback receives
     * just the context string, not the failure.
     */
    @JvmStatic fun runSafely(operation: Runnable, context: String, fallback: ErrorConsumer) {
        try {
            operation.run()
        } catch (primary: RuntimeException) {
            handleRunFailure(primary, context, fallback)
        } catch (primary: LinkageError) {
            handleRunFailure(primary, context, fallback)
        }
    }

    /**
     * If fallback also fails, the context and the primary failure's simple class name go to
     * stderr. The secondary failure is dropped.
     */
    private fun handleRunFailure(primary: Throwable, context: String, fallback: ErrorConsumer) {
        try {
            fallback.accept(context)
        } catch (secondary: RuntimeException) {
            System.err.println("$context ${primary.javaClass.simpleName}")
        } catch (secondary: LinkageError) {
            System.err.println("$context ${primary.javaClass.simpleName}")
        }
    }

    /**
     * Runs block as a coroutine on the calling thread and parks that thread until the coroutine
     * finishes. It then returns the unboxed final state, or throws the cause when the state is a
     * HandledFailure.
     */
    @JvmStatic fun runBlocking(context: Composable, block: BinaryFunction): Any? {
        val currentThread = Thread.currentThread()
        // The same key lookup decides below whether an event loop must be merged into the context.
        val interceptor = context.observe(ClubLogClient.MIGRATION_0)
        val eventLoop: EventLoopBase?
        var newContext: Composable
        if (interceptor == null) {
            // With nothing found under that key, the thread's event loop is merged into the
            // context. The non-null cast expects getCurrent to return one.
            eventLoop = ThreadScopedHolder.getCurrent() as EventLoopBase
            newContext = AdifLotwUtils.withDispatcherContext(EmptyContext.INSTANCE, context.merge(eventLoop), true)
        } else {
            // Otherwise the holder's current value is read without the non-null cast, so eventLoop
            // may stay null.
            eventLoop = ThreadScopedHolder.current.get() as EventLoopBase?
            newContext = AdifLotwUtils.withDispatcherContext(EmptyContext.INSTANCE, context, true)
        }
        // Whichever branch was taken, Dispatchers.Default is added to the context when it lacks a
        // dispatcher element, unless the context is Dispatchers.Default itself.
        if (newContext !== Dispatchers.Default && newContext.observe(ClubLogClient.MIGRATION_0) == null) {
            newContext = newContext.merge(Dispatchers.Default)
        }
        // The calling thread and eventLoop go to ParkingWaiter. The loop below parks this same
        // thread with the coroutine as the blocker object.
        val coroutine = ParkingWaiter(newContext, currentThread, eventLoop)
        coroutine.startCoroutine(CoroutineStart.DEFAULT, coroutine, block)
        // The loop used for processing and parking comes from coroutine.result, not straight from
        // eventLoop.
        val loop = coroutine.result as EventLoopBase?
        loop?.acquire(false)
        // loop.acquire(false) above is always paired with loop.release(false) in the finally
        // block, even when an interrupt throws.
        try {
            // Park the calling thread until the coroutine leaves its incomplete state.
            while (true) {
                // Thread.interrupted clears the flag. The coroutine is cancelled with the same
                // exception that is then thrown.
                if (Thread.interrupted()) {
                    val interrupted = InterruptedException()
                    coroutine.cancelWith(interrupted)
                    throw interrupted
                }
                // Without a loop the wait is Long.MAX_VALUE, so the thread waits until it is
                // unparked or interrupted. Completion is re-checked after every wake-up, including
                // spurious ones.
                val parkNanos = loop?.processNextEvent() ?: Long.MAX_VALUE
                if (coroutine.isCompleted) break
                LockSupport.parkNanos(coroutine, parkNanos)
            }
        } finally {
            loop?.release(false)
        }
        // Any state other than HandledFailure is returned, including null.
        val state = AdifLotwUtils.unboxState(coroutine.state)
        if (state is HandledFailure) {
            throw state.cause
        }
        return state
    }

    /**
     * Returns 1 when the journal write succeeded (or nothing was pending) and the entry was then
     * removed. It returns 2 when the write succeeded but removal threw IOException, and 3 when the
     * journal write threw IOException. releaseSafely runs in every case, between the write and the
     * removal.
     */
    @JvmStatic fun saveAndRelease(pending: Descriptor?, hub: RuntimeServiceHub, releaseSafely: ReleaseHandle): Int {
        var failure: IOException? = null
        try {
            // The read, put and write of the journal happen under the hub's lock as one step. The
            // later removal runs outside it.
            synchronized(hub) {
                if (pending != null && pending.record != null) {
                    val journal = hub.readPendingJournal()
                    journal.put(pending.record.key, pending)
                    hub.writePendingJournal(journal)
                }
            }
        } catch (e: IOException) {
            failure = e
        }
        try {
            releaseSafely.release()
        } catch (e: RuntimeException) {
            // A failed release is rethrown with the earlier journal failure attached, so neither
            // is lost.
            failure?.let { e.addSuppressed(it) }
            throw e
        } catch (e: LinkageError) {
            failure?.let { e.addSuppressed(it) }
            throw e
        }
        if (failure != null) {
            return 3
        }
        return try {
            // With no pending record this does nothing, and the result is still 1.
            if (pending != null && pending.record != null) hub.removePendingEntry(pending.record.key)
            1
        } catch (e: IOException) {
            2
        }
    }

    /**
     * Depth-first: each parent is set before its children. The recursion depth equals the view
     * nesting depth.
     */
    @JvmStatic fun setEnabledRecursive(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                setEnabledRecursive(view.getChildAt(index), enabled)
            }
        }
    }

    /**
     * Treats the earth as a sphere of radius 6371 km. It returns the elevation angle, seen from
     * the surface, of a point radiusKm up at half the ground distance. For 2000 km and 300 km,
     * half the arc is 0.157 rad, and atan2(218.0, 1042.8) ≈ 11.8°. Zero distance gives 90°, which
     * is clamped to 85.
     */
    @JvmStatic fun kmToDegrees(kilometers: Double, radiusKm: Double): Double {
        val angularDistance = kilometers / 6371.0 / 2.0
        val horizonDistance = radiusKm + 6371.0
        val degrees = Math.toDegrees(
            atan2(cos(angularDistance) * horizonDistance - 6371.0, sin(angularDistance) * horizonDistance)
        )
        // Negative angles clamp to 0, and NaN or infinite results also give 0.
        return if (degrees.isFinite()) java.lang.Math.max(0.0, java.lang.Math.min(85.0, degrees)) else 0.0
    }

    /**
     * Unlike trimUpper, the case is kept.
     */
    @JvmStatic fun trimOrEmpty(value: String?): String {
        return value?.trim() ?: ""
    }

    /**
     * Only a Failure throws. Any other value, null included, passes. wrapFailure builds the
     * Failure this unwraps.
     */
    @JvmStatic fun throwIfFailure(result: Any?) {
        if (result is Failure) {
            throw result.exception
        }
    }

    /**
     * Layout: a short magic value, a short version (1), an int entry count, then each entry as
     * written by writeEntry. The 10240-byte limit is checked only after everything is written. It
     * throws IllegalStateException, which the IOException catch does not cover. An IOException is
     * logged and yields an empty array, which deserializeData turns into DataMap.EMPTY.
     */
    @JvmStatic fun serializeData(map: DataMap): ByteArray {
        val values = map.values
        return try {
            val output = ByteArrayOutputStream()
            DataOutputStream(output).use { dataOutputStream ->
                dataOutputStream.writeShort(-21521)
                dataOutputStream.writeShort(1)
                dataOutputStream.writeInt(values.size)
                for ((key, value) in values) {
                    // A key that is not a String fails this cast with ClassCastException, which is
                    // not caught here.
                    writeEntry(dataOutputStream, key as String, value)
                }
                dataOutputStream.flush()

                check(dataOutputStream.size() <= 10240) { "Data cannot occupy more than 10240 bytes when serialized" }
                output.toByteArray()
            }
        } catch (e: IOException) {
            TaggedLogger.getInstance().errorWithCause(DATA_TAG, "Error in Data#toByteArray: ", e)
            ByteArray(0)
        }
    }

    /**
     * Writes a one-byte type tag, then the value, then the key. readValue and deserializeData read
     * in that same order. writeUTF throws UTFDataFormatException, an IOException, for strings over
     * 65535 encoded bytes.
     */
    @JvmStatic fun writeEntry(output: DataOutputStream, key: String, value: Any?) {
        when (value) {
            null -> {
                output.writeByte(0)
            }

            is Boolean -> {
                output.writeByte(1)
                output.writeBoolean(value)
            }

            is Byte -> {
                output.writeByte(2)
                output.writeByte(value.toInt())
            }

            is Int -> {
                output.writeByte(3)
                output.writeInt(value)
            }

            is Long -> {
                output.writeByte(4)
                output.writeLong(value)
            }

            is Float -> {
                output.writeByte(5)
                output.writeFloat(value)
            }

            is Double -> {
                output.writeByte(6)
                output.writeDouble(value)
            }

            is String -> {
                output.writeByte(7)
                output.writeUTF(value)
            }

            is Array<*> -> {
                // Only boxed object arrays match here. Primitive arrays such as IntArray are not
                // Array<*>, so they reach the final else and throw.
                val classifier = when (value.javaClass) {
                    Array<Boolean>::class.java -> 8
                    Array<Byte>::class.java -> 9
                    Array<Int>::class.java -> 10
                    Array<Long>::class.java -> 11
                    Array<Float>::class.java -> 12
                    Array<Double>::class.java -> 13
                    Array<String>::class.java -> 14
                    else -> throw IllegalArgumentException("Unsupported value type " + value.javaClass.kotlin.qualifiedName)
                }
                output.writeByte(classifier)
                output.writeInt(value.size)
                value.forEach { item ->
                    when (classifier) {
                        // Null elements of primitive-typed arrays are written as false or zero, so
                        // they read back as those values, not null.
                        8 -> output.writeBoolean(item as? Boolean ?: false)
                        9 -> output.writeByte((item as? Byte)?.toInt() ?: 0)
                        10 -> output.writeInt(item as? Int ?: 0)
                        11 -> output.writeLong(item as? Long ?: 0L)
                        12 -> output.writeFloat(item as? Float ?: 0f)
                        13 -> output.writeDouble(item as? Double ?: 0.0)
                        14 -> {
                            // A null string element is written as this fixed text, which readValue
                            // turns back into null. Only string arrays keep their nulls across a
                            // round trip.
                            val string = item as? String ?: "androidx.work.Data-95ed6082-b8e9-46e8-a73f-ff56f00f5d9d"
                            output.writeUTF(string)
                        }
                    }
                }
            }

            else -> {
                throw IllegalArgumentException("Unsupported value type " + value.javaClass.kotlin.simpleName)
            }
        }
        // The key follows the value, matching the read order in deserializeData.
        output.writeUTF(key)
    }

    /**
     * Within range, the duration becomes nanoseconds shifted left by one, leaving the low bit 0.
     * For example, 5 seconds → 10,000,000,000. Beyond range it becomes milliseconds, clamped and
     * encoded by encodeInlineDuration with the low bit 1.
     */
    @JvmStatic fun toSaturatedNanos(duration: Long, unit: TimeScale): Long {
        val sourceUnit = unit.timeUnit
        val maxInUnit = sourceUnit.convert(4611686018426999999L, TimeUnit.NANOSECONDS)
        if (duration in -maxInUnit..maxInUnit) {
            return TimeUnit.NANOSECONDS.convert(duration, sourceUnit) shl 1
        }
        // The clamp keeps the shift and +1 inside Long: the largest input becomes exactly
        // Long.MAX_VALUE.
        return encodeInlineDuration(
            TimeUnit.MILLISECONDS.convert(duration, sourceUnit).coerceIn(-4611686018427387903L, 4611686018427387903L)
        )
    }

    /**
     * −2 gives the default buffer under SUSPEND. −1 gives a capacity-1 drop-oldest channel and is
     * allowed only with SUSPEND. 0 under SUSPEND is BufferedChannel(0). Int.MAX_VALUE ignores
     * onBufferOverflow. With any other policy, a capacity of 0 or −2 becomes a capacity-1
     * ConflatedBufferedChannel.
     */
    @JvmStatic fun createChannel(
        capacity: Int,
        onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
    ): BufferedChannel =
        when (capacity) {
            -2 -> if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(Defaults.DEFAULT_BUFFER) else ConflatedBufferedChannel(1, onBufferOverflow)
            -1 -> {
                if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST)
                } else {
                    throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                }
            }
            0 -> if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(0) else ConflatedBufferedChannel(1, onBufferOverflow)
            Int.MAX_VALUE -> BufferedChannel(Int.MAX_VALUE)
            else -> if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(capacity) else ConflatedBufferedChannel(capacity, onBufferOverflow)
        }

    @JvmStatic fun parseReferenceEntry(entry: String?, centerLatitude: Double, centerLongitude: Double, records: ArrayList<ScoredCandidate>, observedAtMillis: Long) {
        val parts = entry?.split("\u001f") ?: return
        if (parts.size != 3) return
        val programId = try { ProgramId.of(parts[0]) } catch (e: IllegalArgumentException) { null } ?: return
        // ActivityEntry is a Java class, so its arguments go by position: program, reference,
        // name, latitude, longitude, grid, verification, its source note, origin and ordinal.
        val record = ActivityEntry(
            programId,
            parts[1],
            parts[2],
            centerLatitude,
            centerLongitude,
            "",
            ActivationStatus.VERIFIED_ACTIVE,
            "Selected activation location",
            QsoOrigin.CACHE_SEARCH,
            records.size
        )
        // The ordinal is records.size before the add, so accepted entries are numbered 0, 1, 2… in
        // order, and skipped entries leave no gaps.
        records.add(ScoredCandidate(record, RelationType.CONTAINED_IN, LocationConfidence.DETERMINISTIC_MAPPING, observedAtMillis))
    }

    /**
     * The view model's tag map is read while holding its registry lock.
     */
    @JvmStatic fun attachToLifecycle(viewModel: ResourceOwner, pending: RuntimeServiceHub, syncState: LifecycleRegistry) {
        val tag = viewModel.registry
        // The object stored under the ActivityAnnotation key is read while synchronized on
        // tag.cache. Anything that is not a LifecycleAttachment fails the next cast.
        val closeable = synchronized(tag.cache) { tag.owner.get(ActivityAnnotation) as AutoCloseable? }
        val attachment = closeable as LifecycleAttachment?
        if (attachment != null && !attachment.attached) {
            attachment.attach(syncState, pending)

            val current = syncState.currentState
            // When the state is not INITIALIZED but orders below STARTED, the work goes to a
            // start observer instead of running now.
            if (current != LifecycleState.INITIALIZED && current < LifecycleState.STARTED) {
                syncState.addObserver(LifecycleStartObserver(syncState, pending))
                return
            }
            // Reached for INITIALIZED and for states at or above STARTED, so registerForRecreation
            // runs immediately in those cases.
            pending.registerForRecreation()
        }
    }

    /**
     * Searches array[0, toIndex), which must be sorted ascending. A hit returns its index, and
     * with duplicates any matching index. A miss returns −(insertion point)−1. For {1, 3, 5} and
     * key 4 the search ends with low = 2, so the result is −3.
     */
    @JvmStatic fun binarySearchInts(array: IntArray, toIndex: Int, key: Int): Int {
        var low = 0
        var high = toIndex - 1
        while (low <= high) {
            // ushr treats the sum as unsigned, so mid stays correct even when low+high exceeds
            // Int.MAX_VALUE.
            val mid = (low + high) ushr 1
            val midVal = array[mid]
            when {
                midVal < key -> low = mid + 1
                midVal > key -> high = mid - 1
                else -> return mid
            }
        }
        return low.inv()
    }

    /**
     * SQL parameters are 1-based, so array item 0 binds to parameter 1. A null array binds
     * nothing. Boolean binds as 1 or 0. bindDouble takes the value first and the index second,
     * unlike the other bind calls.
     */
    @JvmStatic fun bindArguments(statement: SqlStatement, arguments: Array<Any?>?) {
        if (arguments == null) return
        arguments.forEachIndexed { index, value ->
            val parameterIndex = index + 1
            when (value) {
                null -> statement.bindNull(parameterIndex)
                is ByteArray -> statement.bindBlob(parameterIndex, value)
                is Float -> statement.bindDouble(value.toDouble(), parameterIndex)
                is Double -> statement.bindDouble(value, parameterIndex)
                is Long -> statement.bindLong(parameterIndex, value)
                is Int -> statement.bindLong(parameterIndex, value.toLong())
                is Short -> statement.bindLong(parameterIndex, value.toLong())
                is Byte -> statement.bindLong(parameterIndex, value.toLong())
                is String -> statement.bindString(parameterIndex, value)
                is Boolean -> statement.bindLong(parameterIndex, if (value) 1L else 0L)
                else -> throw IllegalArgumentException(
                    "Cannot bind $value at index $parameterIndex Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String"
                )
            }
        }
    }

    /**
     * Returns the centre of the square, or of the subsquare when six or more characters are given.
     * A 5-character locator is read as its first four, and characters past the sixth are ignored.
     * "FN31" gives 41.5, −73.0. "FN31PR" adds P = 15 and R = 17 sixths of the square, giving
     * 41.7292, −72.7083.
     */
    @JvmStatic fun parseGridLocation(value: String?): GeoPoint? {
        val grid = value?.trim()?.uppercase(Locale.US) ?: return null
        if (grid.length < 4) return null
        val lonField = grid[0]
        val latField = grid[1]
        if (lonField !in 'A'..'R' || latField !in 'A'..'R') return null
        var longitude = -180.0 + (lonField - 'A') * 20.0
        var latitude = -90.0 + (latField - 'A') * 10.0
        val lonSquare = grid[2]
        val latSquare = grid[3]
        if (lonSquare !in '0'..'9' || latSquare !in '0'..'9') return null
        longitude += (lonSquare - '0') * 2.0
        latitude += (latSquare - '0') * 1.0
        var lonWidth = 2.0
        var latWidth = 1.0
        if (grid.length >= 6) {
            val lonSubsquare = grid[4]
            val latSubsquare = grid[5]
            if (lonSubsquare !in 'A'..'X' || latSubsquare !in 'A'..'X') return null
            longitude += (lonSubsquare - 'A') * (2.0 / 24.0)
            lonWidth = 2.0 / 24.0
            latitude += (latSubsquare - 'A') * (1.0 / 24.0)
            latWidth = 1.0 / 24.0
        }
        // Half a cell width is added so the point is the centre, not the south-west corner.
        return GeoPoint(latitude + latWidth / 2.0, longitude + lonWidth / 2.0)
    }

    /**
     * The bounds check runs first, so (5, 3, 2) throws IndexOutOfBoundsException, not the ordering
     * error. Equal start and end is an allowed empty range.
     */
    @JvmStatic fun checkRangeBounds(startIndex: Int, endIndex: Int, size: Int) {
        if (startIndex < 0 || endIndex > size) {
            throw IndexOutOfBoundsException("fromIndex: $startIndex, toIndex: $endIndex, size: $size")
        }
        require(startIndex <= endIndex) { "fromIndex: $startIndex > toIndex: $endIndex" }
    }

    /**
     * Each run of disallowed characters becomes one hyphen, and leading and trailing hyphens are
     * removed. " My Log (1).adi " becomes "My-Log-1-.adi", and with maximumLength 8 the result is
     * "My-Log-1". An empty, ".", or ".." stem uses the cleaned fallback, and if that also fails
     * the result is "unknown".
     */
    @JvmStatic fun sanitizeFileName(maximumLength: Int, stem: String?, fallback: String): String {
        require(maximumLength > 0) { "maximumLength must be positive" }

        fun sanitisePiece(value: String): String =
            value.trim()
                .replace(Regex("[^A-Za-z0-9._-]+"), "-")
                .replace(Regex("^-+|-+$"), "")

        val configuredStem = stem?.let { sanitisePiece(it) }.orEmpty()
        val fallbackStem = sanitisePiece(fallback).let { if (it.isEmpty() || it == "." || it == "..") "unknown" else it }
        val safeStem = if (configuredStem.isEmpty() || configuredStem == "." || configuredStem == "..") fallbackStem else configuredStem
        // Truncation happens after the empty and dot checks.
        return safeStem.take(maximumLength)
    }

    @JvmStatic fun configureCallsignField(field: SelectAllEditText, mode: RadioMode) {
        // Only OTHER takes free-form reports (any printable ASCII, see RadioMode.isValidReport), so
        // only it keeps lowercase input.
        field.inputType = InputType.TYPE_CLASS_TEXT or if (mode == RadioMode.OTHER) 0 else InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        // Focusing the field selects its text, so typing replaces the previous value.
        field.setSelectAllOnFocus(true)
    }

    /**
     * Acts only on the open-activation action. It needs a program id that ProgramId.of accepts, a
     * non-blank location id, and finite coordinates within ±90 and ±180. Any RuntimeException or
     * LinkageError is swallowed, so a malformed Intent simply does nothing.
     */
    @JvmStatic fun handleOpenActivationIntent(intent: Intent?, dialogController: ActivationDialogController?, observedAtMillis: Long) {
        try {
            if (intent == null || dialogController == null || ACTION_OPEN_SELECTED_ACTIVATION_LOCATION != intent.action) return
            val programId = try { ProgramId.of(intent.getStringExtra(EXTRA_ACTIVATION_PRIMARY_PROGRAM)) } catch (e: IllegalArgumentException) { null }
            val locationId = intent.getStringExtra(EXTRA_ACTIVATION_LOCATION_ID).orEmpty().trim()
            // Missing coordinate extras default to NaN, which the isFinite checks below reject.
            val latitude = intent.getDoubleExtra(EXTRA_ACTIVATION_LATITUDE, Double.NaN)
            val longitude = intent.getDoubleExtra(EXTRA_ACTIVATION_LONGITUDE, Double.NaN)
            if (programId == null || locationId.isEmpty() || !latitude.isFinite() || latitude !in -90.0..90.0 || !longitude.isFinite() || longitude !in -180.0..180.0) return
            val references = ArrayList<ScoredCandidate>()
            intent.getStringArrayListExtra(EXTRA_ACTIVATION_REFERENCES)?.forEach { entry ->
                parseReferenceEntry(entry, latitude, longitude, references, observedAtMillis)
            }
            // Java constructor, so the arguments go by position: id, name, type, latitude,
            // longitude, distance (not known here) and references.
            val notification = ActivationRecord(
                locationId,
                intent.getStringExtra(EXTRA_ACTIVATION_LOCATION_NAME).orEmpty().trim(),
                PointType.POINT,
                latitude,
                longitude,
                Double.NaN,
                references
            )
            // The workspace opens only when programIds() of the built record contains the
            // requested program.
            if (notification.programIds().contains(programId)) {
                // Clearing the action makes a later call with the same Intent return at the first
                // check.
                intent.action = null
                dialogController.showWorkspace(programId, notification)
            }
        } catch (e: RuntimeException) {
        } catch (e: LinkageError) {
        }
    }

    /**
     * Rounds up to whole seconds: 1 ms → "in 1s", 1000 → "in 1s", 1001 → "in 2s". Zero or past
     * deadlines give "this window". For −1500 ms the sum truncates toward zero to 0.
     */
    @JvmStatic fun formatTimeRemaining(nowMillis: Long, untilMillis: Long): String {
        val secondsRemaining = java.lang.Math.max(0L, (untilMillis - nowMillis + 999L) / 1000L)
        return if (secondsRemaining <= 0L) "this window" else "in ${secondsRemaining}s"
    }

    @JvmStatic fun wrapFailure(throwable: Throwable): Failure = Failure(throwable)

    /**
     * Reverses encodeReferences. A blank value or a qsoId of 0 gives an empty list. Over 65536
     * decoded bytes or over 64 items rejects the whole input rather than truncating it. Items that
     * are not objects, or whose program or constructor is rejected, are skipped. Any other
     * failure, such as bad Base64 or JSON, gives an empty list. The result cannot be modified.
     */
    @JvmStatic fun decodeReferences(qsoId: Int, encodedValue: String?): List<QsoActivityReference> {
        if (encodedValue.isNullOrBlank() || qsoId == 0) return emptyList()
        return try {
            val bytes = Base64.getUrlDecoder().decode(encodedValue.trim())
            if (bytes.size > 64 * 1024) return emptyList()
            val array = JSONArray(String(bytes, StandardCharsets.UTF_8))
            if (array.length() > 64) return emptyList()
            Collections.unmodifiableList((0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val programId = try { ProgramId.of(item.optString("programId", "")) } catch (e: IllegalArgumentException) { null }
                    ?: return@mapNotNull null
                try {
                    // Java constructor, so the arguments go by position: side, program,
                    // reference, name (note), jurisdiction (operator), ordinal (order).
                    QsoActivityReference(
                        qsoId,
                        programId,
                        item.optString("reference", ""),
                        item.optString("name", ""),
                        item.optString("jurisdiction", ""),
                        item.optInt("ordinal", index)
                    )
                } catch (e: IllegalArgumentException) {
                    null
                }
            })
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Only the listed service names, states and categories pass through; anything else becomes
     * fixed text. For example, QRZ with INSERT_ACCEPTED, attempt 2, INVALID_RECORD and
     * transitionId −1 gives "QRZ · insert accepted · attempt 2 · reason category: invalid record ·
     * current receipt only; earlier transitions unavailable".
     */
    @JvmStatic fun describeSubmissionStatus(status: ServiceReceipt): String {
        val service = when (status.service) {
            "ClubLog",
            "QRZ",
            "LoTW" -> status.service
            else -> "Unknown service"
        }
        val state = when (status.state) {
            "ATTEMPTED",
            "ACCEPTED",
            "VERIFIED",
            "SUBMITTED",
            "PENDING",
            "BLOCKED",
            "UNCERTAIN",
            "BASELINED",
            "INSERT_ACCEPTED" ->
                status.state
            else -> "UNKNOWN"
        }.replace('_', ' ').lowercase(Locale.US)
        val summary = StringBuilder("$service · $state")
        // Attempts of zero or below are left out.
        if (status.attempt > 0) summary.append(" · attempt ").append(status.attempt)
        val category = when (status.reasonCategory) {
            "AUTHENTICATION",
            "ACCOUNT",
            "DUPLICATE",
            "CONNECTION",
            "OTHER",
            "RETRY",
            "INVALID_RECORD",
            "VERIFICATION" ->
                status.reasonCategory
            else -> "UNSPECIFIED"
        }
        if (category != "UNSPECIFIED") {
            summary.append(" · reason category: ").append(category.replace('_', ' ').lowercase(Locale.US))
        }
        if (status.transitionId < 0) summary.append(" · current receipt only; earlier transitions unavailable")
        return summary.toString()
    }

    /**
     * Great-circle distance between the centres from parseGridLocation, using an earth diameter of
     * 12742 km. It is NaN if either locator fails to parse. FN30 and FN31 share a longitude and
     * are 1° of latitude apart, giving about 111.2 km.
     */
    @JvmStatic fun gridDistanceKm(first: String?, second: String?): Double {
        val firstPoint = parseGridLocation(first) ?: return Double.NaN
        val secondPoint = parseGridLocation(second) ?: return Double.NaN
        val lat1 = Math.toRadians(firstPoint.latitude)
        val lat2 = Math.toRadians(secondPoint.latitude)
        val deltaLatitude = (lat2 - lat1) / 2.0
        val deltaLongitude = Math.toRadians(secondPoint.longitude - firstPoint.longitude) / 2.0
        val a = sin(deltaLatitude) * sin(deltaLatitude) +
            cos(lat1) * cos(lat2) * sin(deltaLongitude) * sin(deltaLongitude)
        // max(0, 1−a) keeps rounding from making 1−a slightly negative, which would turn sqrt into
        // NaN.
        return 12742.0 * atan2(sqrt(a), sqrt(max(0.0, 1.0 - a)))
    }

    /** Distance in kilometres between two grid locators; see gridDistanceKm. */
    @JvmStatic fun gridDistance(first: String?, second: String?): Double = gridDistanceKm(first, second)

    /** A callsign trimmed and upper-cased; see trimUpper. */
    @JvmStatic fun normalize(value: String?): String = trimUpper(value)

    /** A whole number of milliseconds as an inline duration (low bit set). */
    @JvmStatic fun millisToDuration(millis: Long): Long = encodeInlineDuration(millis)

    /**
     * Math.round rounds half up, so 10 dp at density 2.75 is 27.5 → 28 px.
     */
    @JvmStatic fun dpToPx(activity: Activity, dp: Int): Int {
        val density = activity.resources.displayMetrics.density
        return Math.round(dp * density)
    }

    /**
     * Shifts left and sets the low bit. toSaturatedNanos clamps its input first so the shift keeps
     * the sign.
     */
    @JvmStatic fun encodeInlineDuration(value: Long): Long {
        return (value shl 1) + 1L
    }

    /**
     * Adds one TextView per entry of COLUMN_WIDTHS_DP, which has seven. Each is as wide as its dp
     * width converted by dpToPx, wraps its height, uses 14 sp text and has 8 dp horizontal and 10
     * dp vertical padding.
     */
    @JvmStatic fun createHeaderRow(activity: Activity, themeColors: ThemeColors): TableRow {
        val row = TableRow(activity)
        for (i in 0..6) {
            val width = COLUMN_WIDTHS_DP[i]
            row.addView(TextView(activity).apply {
                setTextColor(themeColors.textColor)
                this.textSize = 14f
                setPadding(dpToPx(activity, 8), dpToPx(activity, 10), dpToPx(activity, 8), dpToPx(activity, 10))
            }, TableRow.LayoutParams(dpToPx(activity, width), TableRow.LayoutParams.WRAP_CONTENT))
        }
        return row
    }

    /**
     * Writes note as "name", operator as "jurisdiction" and order as "ordinal", which
     * decodeReferences reads back into the same constructor positions. Null lists and null items
     * are skipped, as is any item whose put throws. An empty list encodes "[]" as "W10".
     */
    @JvmStatic fun encodeReferences(references: List<QsoActivityReference?>?): String {
        val array = JSONArray()
        references.orEmpty().forEach { reference ->
            if (reference == null) return@forEach
            try {
                array.put(JSONObject().apply {
                    put("programId", reference.program.id)
                    put("reference", reference.reference)
                    put("name", reference.note)
                    put("jurisdiction", reference.operator)
                    put("ordinal", reference.order)
                })
            } catch (e: Exception) {
            }
        }
        // Output is URL-safe Base64 without padding. decodeReferences accepts it because the Java
        // decoder does not require padding.
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(array.toString().toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * A missing key gives "", not null.
     */
    @JvmStatic fun getTrimmedUpper(key: String, map: Map<String, String>): String {
        return map[key]?.trim()?.uppercase(Locale.US) ?: ""
    }

    /**
     * Oversized input throws before any parsing. Empty input returns DataMap.EMPTY instead of an empty map.
     */
    @JvmStatic fun deserializeData(bytes: ByteArray): DataMap {
        check(bytes.size <= 10240) { "Data cannot occupy more than 10240 bytes when serialized" }
        if (bytes.isEmpty()) return DataMap.EMPTY
        val map = LinkedHashMap<String, Any?>()
        try {
            val inputStream = ByteArrayInputStream(bytes)
            val magicBytes = ByteArray(2)
            // Peeks at the first two bytes to tell a Java object-serialization stream from the
            // tagged format. reset returns to position 0, since ByteArrayInputStream's default
            // mark is the start.
            inputStream.read(magicBytes)
            val isJavaStream = (magicBytes[0] == 0xAC.toByte() && magicBytes[1] == 0xED.toByte())
            inputStream.reset()
            if (isJavaStream) {
                ObjectInputStream(inputStream).use { objectInputStream ->
                    for (i in 0 until objectInputStream.readInt()) {
                        val key = objectInputStream.readUTF()
                        val obj = objectInputStream.readObject()
                        map[key] = obj
                    }
                }
            } else {
                DataInputStream(inputStream).use { dataInputStream ->
                    val magicNumber = dataInputStream.readShort()
                    // A mismatch throws IllegalStateException, which the catches below do not
                    // cover.
                    check(magicNumber.toInt() == -21521) { "Magic number doesn't match: $magicNumber" }
                    val version = dataInputStream.readShort()
                    check(version.toInt() == 1) { "Unsupported version number: $version" }
                    // A one-byte input leaves the second peeked byte at 0 and comes here. The
                    // first readShort then throws EOFException, which is logged, and the result is
                    // an empty DataMap rather than DataMap.EMPTY.
                    for (i in 0 until dataInputStream.readInt()) {
                        val type = dataInputStream.readByte()
                        val value = readValue(dataInputStream, type)
                        val key = dataInputStream.readUTF()
                        map[key] = value
                    }
                }
            }
        } catch (e: IOException) {
            TaggedLogger.getInstance().errorWithCause(DATA_TAG, "Error in Data#fromByteArray: ", e)
        } catch (e: ClassNotFoundException) {
            TaggedLogger.getInstance().errorWithCause(DATA_TAG, "Error in Data#fromByteArray: ", e)
        }
        // Entries read before an IOException or ClassNotFoundException are kept, so the returned
        // map may be partial.
        return DataMap(map)
    }

    /**
     * Tags match writeEntry. Arrays come back boxed, for example Array<Int>, never IntArray. An
     * unknown tag throws IllegalStateException, which deserializeData does not catch.
     */
    @JvmStatic fun readValue(inputStream: DataInputStream, type: Byte): Any? {
        return when (type.toInt()) {
            0 -> null
            1 -> inputStream.readBoolean()
            2 -> inputStream.readByte()
            3 -> inputStream.readInt()
            4 -> inputStream.readLong()
            5 -> inputStream.readFloat()
            6 -> inputStream.readDouble()
            7 -> inputStream.readUTF()
            8 -> Array(inputStream.readInt()) { inputStream.readBoolean() }
            9 -> Array(inputStream.readInt()) { inputStream.readByte() }
            10 -> Array(inputStream.readInt()) { inputStream.readInt() }
            11 -> Array(inputStream.readInt()) { inputStream.readLong() }
            12 -> Array(inputStream.readInt()) { inputStream.readFloat() }
            13 -> Array(inputStream.readInt()) { inputStream.readDouble() }
            14 -> Array(inputStream.readInt()) {
                val readUTF = inputStream.readUTF()
                // String elements equal to the fixed text written by writeEntry become null.
                if ("androidx.work.Data-95ed6082-b8e9-46e8-a73f-ff56f00f5d9d" == readUTF) null else readUTF
            }
            else -> {
                throw IllegalStateException("Unsupported type $type")
            }
        }
    }

    /**
     * Each registered handler is called first. If one throws, the thread's uncaught handler
     * receives the original exception when the handler rethrew that same object. Otherwise it
     * receives a wrapper with the original suppressed, and the loop moves on to the next handler.
     * The original then reaches the thread's uncaught handler again, so that handler can run more
     * than once per failure.
     */
    @JvmStatic fun handleCoroutineException(context: Composable, exception: Throwable) {
        for (handler in ServiceRegistry.providers as List<PreHandlerUncaughtExceptionHandler>) {
            try {
                handler.handleUncaught(exception)
            } catch (t: Throwable) {
                val thread = Thread.currentThread()
                (if (exception === t) exception else RuntimeException("Exception while trying to handle coroutine exception", t).apply { addSuppressed(exception) }).also { newException ->
                    thread.uncaughtExceptionHandler.uncaughtException(thread, newException)
                }
            }
        }
        try {
            // Failures while attaching the context diagnostic are ignored, so reporting still
            // happens.
            exception.addSuppressed(ContextDiagnostic(context))
        } catch (t: Throwable) {
        }
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
    }

    /**
     * Headers use 20 sp bold text and other labels 14 sp. Both get 8 dp padding above and below,
     * none at the sides.
     */
    @JvmStatic fun createLabel(activity: Activity, text: String?, isHeader: Boolean): TextView = TextView(activity).apply {
        this.text = text
        setTextColor(ThemeColors.forContext(activity).textColor)
        this.textSize = if (isHeader) 20f else 14f
        setPadding(0, dpToPx(activity, 8), 0, dpToPx(activity, 8))
        if (isHeader) setTypeface(null, Typeface.BOLD)
    }

    /**
     * Builds CALL|QSO_DATE|TIME_ON|BAND|MODE|SUBMODE|FREQ from trimmed, upper-cased fields, or
     * returns "" when the record is null or invalid. A TIME_ON of "0915" becomes "091500", so both
     * forms give the same key.
     */
    @JvmStatic fun buildQsoKey(qso: Map<String, String>?): String {
        if (qso == null) return ""

        val time = getTrimmedUpper("TIME_ON", qso).let { if (it.length == 4) it + "00" else it }
        val date = getTrimmedUpper("QSO_DATE", qso)
        val call = getTrimmedUpper("CALL", qso)
        val band = getTrimmedUpper("BAND", qso)
        val mode = getTrimmedUpper("MODE", qso)
        val freq = getTrimmedUpper("FREQ", qso)

        // Basic validation to ensure vital fields aren't missing
        if (!date.matches(Regex("\\d{8}")) ||
            !time.matches(Regex("\\d{4}(\\d{2})?")) ||
            call.isEmpty() || band.isEmpty() || mode.isEmpty()) {
            return ""
        }

        // "7.0300" and "7.03" both become "7.03", and "28.000" becomes "28". Any zero becomes "0".
        // A missing frequency leaves the last field empty, while unparsable text makes the whole
        // key "".
        val normalizedFreq = try {
            if (freq.isNotEmpty()) {
                val decimal = BigDecimal(freq)
                if (decimal.signum() == 0) BigDecimal.ZERO.setScale(0).toPlainString()
                else decimal.stripTrailingZeros().toPlainString()
            } else freq
        } catch (e: NumberFormatException) {
            return ""
        }

        return StringBuilder()
            .append(call).append('|')
            .append(date).append('|')
            .append(time).append('|')
            .append(band).append('|')
            .append(mode).append('|')
            .append(getTrimmedUpper("SUBMODE", qso)).append('|')
            .append(normalizedFreq)
            .toString()
    }

    @JvmStatic fun intercepted(continuation: Dispatcher): Dispatcher {
        // The value computed on the first call is cached in impl.intercepted, and later calls
        // return it. A continuation that is not a BaseContinuation is returned unchanged.
        val impl = continuation as? BaseContinuation ?: return continuation
        impl.intercepted?.let { return it }
        // Uses the same context key as runBlocking. With no dispatcher found, impl itself is
        // cached, so the lookup runs only once either way.
        val interceptor = impl.getContext().observe(ClubLogClient.MIGRATION_0) as ContinuationDispatcher?
        val result: Dispatcher = if (interceptor != null) ResumableContinuation(interceptor, impl) else impl
        impl.intercepted = result
        return result
    }

    /**
     * Public and mutable. It starts as null rather than EMPTY_STATE.
     */
    var currentState: QrzCallbookWrite? = null

    /**
     * Attached to an unhandled coroutine failure so the report names the context it failed in. It
     * has no stack of its own; the failure it is attached to has the stack.
     */
    private class ContextDiagnostic(private val context: Composable) : RuntimeException() {
        /**
         * The message is the context's toString, which is what the failure report shows for this
         * entry.
         */
        override fun getLocalizedMessage(): String = context.toString()

        /**
         * Stack capture is skipped and the trace left empty.
         */
        override fun fillInStackTrace(): Throwable {
            stackTrace = emptyArray()
            return this
        }
    }

    private const val ACTION_OPEN_SELECTED_ACTIVATION_LOCATION = "app.belleto.app.action.OPEN_SELECTED_ACTIVATION_LOCATION"
    /**
     * The key attachToLifecycle reads from the view model's tag map.
     */
    private const val ActivityAnnotation = "androidx.lifecycle.savedstate.vm.tag"
    private val DATA_TAG = TaggedLogger.tagFor("Data")
    /**
     * Widths in dp for the seven header columns built by createHeaderRow, 838 dp in total.
     */
    val COLUMN_WIDTHS_DP = intArrayOf(54, 142, 150, 62, 270, 78, 82)
    val EMPTY_INTS = IntArray(0)
    val EMPTY_OBJECTS = arrayOfNulls<Any>(0)
    val EMPTY_STATE = QrzCallbookWrite(null, null, null)
    /**
     * These extras are read by handleOpenActivationIntent. The references extra is a string list
     * whose entries parseReferenceEntry splits into three parts.
     */
    private const val EXTRA_ACTIVATION_LATITUDE = "activation_latitude"
    private const val EXTRA_ACTIVATION_LOCATION_ID = "activation_location_id"
    private const val EXTRA_ACTIVATION_LOCATION_NAME = "activation_location_name"
    private const val EXTRA_ACTIVATION_LONGITUDE = "activation_longitude"
    private const val EXTRA_ACTIVATION_PRIMARY_PROGRAM = "activation_primary_program"
    private const val EXTRA_ACTIVATION_REFERENCES = "activation_references"
}
