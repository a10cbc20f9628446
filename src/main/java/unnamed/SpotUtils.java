/*
 * Static helpers for spots, sample arrays and colours, plus a call that runs a coroutine block
 * under a timeout. parseSpots turns a JSON array into a read-only list of spots that are fresh or
 * marked QRT. The timeout call rounds a duration up to whole milliseconds and starts a timer task.
 * It runs the block with that task and returns either the block's value or the suspension marker.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SpotUtils {
   /**
    * The slot boundary after a spot tapped at tapMillis: where the next slot of the mode begins
    * on the slot clock, the earliest a reply to the tapped spot can go out.
    */
   public static long slotBoundary(long tapMillis, SlotClock timing, FtMode mode) {
      return timing.nextBoundary(tapMillis, mode);
   }

   /** Both callsigns the same once trimmed and upper-cased, as the spot and queue scans compare them. */
   public static boolean sameCall(String first, String second) {
      return BelletoUtils.sameCall(first, second);
   }

   /**
    * Negative values become 0 before halving, and odd values round down: -5 gives 0 and 7 gives 3.
    */
   public static int nonNegativeHalf(int value) {
      return Math.max(0, value) / 2;
   }

   /**
    * Each sample is written twice in a row, so [3, -2] becomes [3, 3, -2, -2] and the length
    * doubles.
    */
   public static short[] duplicateSamples(short[] samples) {
      if (samples.length == 0) {
         return new short[0];
      } else {
         short[] doubled = new short[samples.length * 2];

         for(int i = 0; i < samples.length; ++i) {
            short sample = samples[i];
            int target = i * 2;
            doubled[target] = sample;
            doubled[target + 1] = sample;
         }

         return doubled;
      }
   }

   public static List parseSpots(long nowMillis, String json) throws JSONException {
      JSONArray array = new JSONArray(json);
      ArrayList spots = new ArrayList();

      // The 500 cap counts kept spots only, so skipped entries don't use it up. Array entries that
      // are not objects are skipped.
      for(int i = 0; i < array.length() && spots.size() < 500; ++i) {
         JSONObject object = array.optJSONObject(i);
         if (object != null) {
            double frequencyKhz = object.optDouble("frequency_khz", 0.0D);
            long frequencyHz;
            // Missing, non-finite or non-positive frequencies become 0 Hz. Otherwise kHz is
            // rounded to whole Hz: 14074.5 kHz gives 14074500 Hz.
            if (!Double.isFinite(frequencyKhz) || !(frequencyKhz > 0.0D)) {
               frequencyHz = 0L;
            } else {
               frequencyHz = Math.round(frequencyKhz * 1000.0D);
            }

            // Spot times arrive in epoch seconds; values that would overflow as millis are dropped.
            long spotTime = object.optLong("spot_time", 0L);
            // For example, 1000 s becomes 1000000 ms; zero and negative times also become 0.
            long spotTimeMillis = spotTime > 0L && spotTime <= 9223372036854775L ? spotTime * 1000L : 0L;
            // Absent fields become empty strings, id 0 and NaN coordinates.
            SpotInfo spot = new SpotInfo(
               object.optLong("id", 0L),
               object.optString("activator", ""),
               object.optString("spotter", ""),
               frequencyHz,
               object.optString("mode", ""),
               object.optString("reference", ""),
               object.optString("reference_name", ""),
               object.optString("remarks", ""),
               object.optDouble("latitude", Double.NaN),
               object.optDouble("longitude", Double.NaN),
               spotTimeMillis
            );
            // A spot is kept when it is fresh at nowMillis or when it marks the activator as QRT.
            if (spot.isFresh(nowMillis) || spot.isQrt()) {
               spots.add(spot);
            }
         }
      }

      ArrayList copy = new ArrayList(spots.size());
      int size = spots.size();
      int index = 0;
      Object spot;

      for(; index < size; index = CodeUtils.addAndAdvance(index, 1, spot, copy, spot)) {
         spot = spots.get(index);
      }

      // Callers get a list they cannot modify.
      return Collections.unmodifiableList(copy);
   }

   /**
    * Alpha is always 0xFF. Components must stay within 0 to 255 because they are not masked:
    * argb(255, 128, 0) gives 0xFFFF8000.
    */
   public static int argb(int red, int green, int blue) {
      return red << 16 | 0xFF000000 | green << 8 | blue;
   }

   /**
    * A timeout of zero or less fails at once with a cancellation exception, before the block runs.
    */
   public static final Object runBlocking(long timeout, BinaryFunction block, BaseContinuation completion) {
      try {
         int zero = DurationMath.SIGN_ZERO;
         int positive;
         if (timeout > 0L) {
            positive = 1;
         } else {
            positive = 0;
         }

         long timeoutMillis;
         if (positive == 1) {
            // Round the timeout up to whole milliseconds; the lowest bit of a duration marks its unit.
            TimeScale nanos = TimeScale.NANOSECONDS;
            // For example, a 1.5 ms timeout held as 1500000 ns, plus 999999 ns, is 2499999 ns,
            // which converts to 2 ms. Any fraction of a millisecond therefore rounds up.
            long extra = ActivationUtils.toSaturatedNanos(999999L, nanos);
            if (DurationMath.isInfinite(timeout)) {
               if (DurationMath.isInfinite(extra) && (extra ^ timeout) < 0L) {
                  ArgumentChecks.fail("Summing infinite durations of different signs yields an undefined result.");
                  return null;
               }
            } else if (DurationMath.isInfinite(extra)) {
               timeout = extra;
            } else {
               // When both values share a unit, their halves are added directly, and a sum outside
               // the range that fits the encoding is converted to, or clamped as, milliseconds.
               // Mixed units go through addMixed with the millisecond value first.
               int unitBit = (int)timeout & 1;
               if (unitBit == ((int)extra & 1)) {
                  long sum = (timeout >> 1) + (extra >> 1);
                  if (unitBit == 0) {
                     if (-4611686018426999999L <= sum && sum < 4611686018427000000L) {
                        timeout = sum << 1;
                     } else {
                        timeout = ActivationUtils.millisToDuration(sum / 1000000L);
                     }
                  } else if (-4611686018426L <= sum && sum < 4611686018427L) {
                     timeout = sum * 1000000L << 1;
                  } else {
                     timeout = ActivationUtils.millisToDuration(Math.clamp(sum, -4611686018427387903L, 4611686018427387903L));
                  }
               } else if (unitBit == 1) {
                  timeout = DurationMath.addMixed(timeout >> 1, extra >> 1);
               } else {
                  timeout = DurationMath.addMixed(extra >> 1, timeout >> 1);
               }
            }

            // A millisecond value is used as it is, the infinities become Long.MAX_VALUE or
            // Long.MIN_VALUE, and a nanosecond value is truncated to milliseconds.
            int unitBit = (int)timeout & 1;
            if (unitBit == 1 && !DurationMath.isInfinite(timeout)) {
               timeoutMillis = timeout >> 1;
            } else if (timeout == DurationMath.INFINITE) {
               timeoutMillis = Long.MAX_VALUE;
            } else if (timeout == DurationMath.NEG_INFINITE) {
               timeoutMillis = Long.MIN_VALUE;
            } else {
               long value = timeout >> 1;
               TimeScale scale = unitBit != 0 ? TimeScale.MILLISECONDS : nanos;
               timeoutMillis = TimeUnit.MILLISECONDS.convert(value, scale.timeUnit);
            }
         } else {
            if (positive != 0) {
               throw new MissingBranchException();
            }

            timeoutMillis = 0L;
         }

         if (timeoutMillis <= 0L) {
            throw new PipelineCancellationException("Timed out immediately", null);
         }

         // The timer is opened on the task's dispatcher for timeoutMillis. Its handle is passed to
         // an ErrorForwarder that is registered to run when the task completes.
         TimeoutTask task = new TimeoutTask(timeoutMillis, completion);
         ErrorListener handle = StationUtils.dispatcherOrDefault(task.continuation.getContext())
            .open(task.timeMillis, task, task.context);
         StationUtils.invokeOnCompletionSafely(task, true, new ErrorForwarder(handle));
         Object result;
         try {
            AlignmentWindow.checkArity(2, block);
            // The block gets the task as both of its arguments. Anything it throws becomes a
            // HandledFailure result rather than escaping.
            result = block.apply(task, task);
         } catch (Throwable e) {
            result = new HandledFailure(e, false);
         }

         Object outcome = CoroutineSingletons.COROUTINE_SUSPENDED;
         if (result != outcome) {
            Object state = task.makeCompleting(result);
            // While the task still waits on children, the suspension marker is returned.
            if (state != AdifLotwUtils.STATE_COMPLETING_WAITING_CHILDREN) {
               if (state instanceof HandledFailure) {
                  Throwable cause = ((HandledFailure)state).cause;
                  // Only this call's own timeout is swallowed; other failures propagate.
                  if (!(cause instanceof PipelineCancellationException) || ((PipelineCancellationException)cause).coroutine != task) {
                     throw cause;
                  }

                  // When the task's own timeout ended it, a failure from the block itself is
                  // rethrown; otherwise the block's returned value is kept.
                  if (result instanceof HandledFailure) {
                     throw ((HandledFailure)result).cause;
                  }
               } else {
                  result = AdifLotwUtils.unboxState(state);
               }

               outcome = result;
            }
         }

         return outcome;
      } catch (Throwable thrown) {
         // Checked exceptions leave through sneakyThrow without being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The unchecked cast lets a checked Throwable be thrown without a throws clause, and the method
    * never returns normally.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
