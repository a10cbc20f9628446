/*
 * Holds a timestamp and a MeterReadings payload in final fields, both set once by the constructor.
 */
package unnamed;

public final class TimedRecord {
   public final long timestamp;
   public final MeterReadings payload;

   public TimedRecord(long timestamp, MeterReadings payload) {
      this.timestamp = timestamp;
      this.payload = payload;
   }
}
