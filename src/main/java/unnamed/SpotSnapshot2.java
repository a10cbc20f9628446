/*
 * Flattens a RadioQso into a fixed set of display strings and timestamps. Every text field
 * replaces null with "", so readers never need null checks. Some fields are copied directly, while
 * others are built from the PSK report, the two spot windows and the locator.
 */
package unnamed;

public final class SpotSnapshot2 {
   public final String callsign;
   public final FtMode origin;
   public final String comment;
   public final long timestamp;
   public final int count;
   public final String title;
   public final String subtitle;
   public final String path;
   public final String summary;
   public final String details;
   public final String location;
   public final String activation;
   public final long startTime;
   public final String descriptor;
   public final long endTime;
   public final String description;

   public SpotSnapshot2(RadioQso qso) {
      String value = qso.callsign;
      String empty = "";
      if (value == null) {
         value = "";
      }

      this.callsign = value;
      this.origin = qso.ftMode;
      value = qso.modeLabel;
      if (value == null) {
         value = "";
      }

      this.comment = value;
      this.timestamp = qso.lastHeardTime;
      this.count = qso.rxCount;
      value = qso.callsignKey;
      if (value == null) {
         value = "";
      }

      this.title = value;
      value = qso.comment;
      if (value == null) {
         value = "";
      }

      this.subtitle = value;
      // Joins the lookup results with "/", giving "" when the list is empty.
      this.path = String.join("/", qso.lookupResults);
      value = qso.lastCallText;
      if (value == null) {
         value = "";
      }

      this.summary = value;
      value = qso.lastGrid;
      if (value == null) {
         value = "";
      }

      this.details = value;
      if (qso.pskReport == null) {
         value = "";
      } else {
         // Built as callsign, grid and frequency text separated by single spaces.
         value = qso.pskReport.callsign + " " + qso.pskReport.grid + " " + qso.pskReport.frequencyText();
      }

      this.location = value;
      SpotInfo2 primary = qso.primaryWindow;
      if (primary == null) {
         value = "";
      } else {
         // The primary window supplies its location label, and the secondary window below supplies
         // its summary text; either one gives "" when absent.
         value = primary.getLocationLabel();
      }

      this.activation = value;
      this.startTime = qso.potaSpotTime;
      SpotRecord2 secondary = qso.secondaryWindow;
      if (secondary == null) {
         value = "";
      } else {
         value = secondary.summaryText();
      }

      this.descriptor = value;
      this.endTime = qso.sotaSpotTime;
      if (qso.locator != null) {
         // Locator name, followed by " · " and the summary only when the summary is non-empty.
         StringBuilder builder = (new StringBuilder()).append(qso.locator.name);
         if (qso.locator.summary().isEmpty()) {
            value = "";
         } else {
            value = " · " + qso.locator.summary();
         }

         value = builder.append(value).toString();
      } else {
         value = empty;
      }

      this.description = value;
   }
}
