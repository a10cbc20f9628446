package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DiagnosticsReport implements DiagnosticText {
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

   @Override
   public void append(String text) {
      append((Object) text);
   }

   /** append under the name the report sections call it by; numbers and flags go in as text. */
   public void append3(Object value) {
      append(value);
   }

   /** One status line: the message and a line break. */
   public void report(String message) {
      append(message);
      this.report.append('\n');
   }

   /**
    * Starts empty, with no header or timestamp line.
    */
   public DiagnosticsReport() {
      this.report = new StringBuilder();
   }
}
