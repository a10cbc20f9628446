package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DiagnosticsReport {
   public final StringBuilder report;

   public DiagnosticsReport(long timestamp) {
      this.report = new StringBuilder("BelleTo diagnostics snapshot\n");
      // Time of day only, no date. Locale.US keeps ASCII digits and the zone is forced to UTC to
      // match the literal Z.
      DateFormat format = new SimpleDateFormat("HH:mm:ss.SSS'Z'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      String time = format.format(new Date(timestamp));
      this.report.append("UTC").append(": ").append(time == null ? "-" : (Object) time).append('\n');
   }

   public void append(Object value) {
      // Null is appended as nothing, not as the text "null".
      Object text = value == null ? "" : value;
      this.report.append(text);
   }

   /**
    * Starts empty, with no header or timestamp line.
    */
   public DiagnosticsReport() {
      this.report = new StringBuilder();
   }
}
