/*
 * Decodes on/off keyed Morse tone into text from a stream of timed sample spans. feed finds tone
 * edges, sorts each finished tone into a dot or dash in elementBuffer, and tracks the dot length
 * in dotMs. Silences go to decodeGap, which turns a buffered element group into a character after
 * a two-dot gap and adds a word space after five. Decoded characters and spaces are also logged in
 * events with their times. Spans must be contiguous; a gap or overlap in start times resets the
 * per-run state but keeps text and dotMs.
 */
package unnamed;

import java.util.ArrayList;

public final class CwDecoder {
  public final long minDot;
  public final long maxDot;
  public final StringBuilder elementBuffer = new StringBuilder();
  public final StringBuilder text = new StringBuilder();
  public final ArrayList<SymbolKey> events = new ArrayList<>();
  public long dotMs;
  public long lastEdgeTime;
  public long lastSampleEnd;
  public long pendingSpan;
  public long lastDotEstimate;
  public int dotStreak;
  public boolean keyDown;
  public boolean started;
  public boolean overflowed;

  public CwDecoder(int wpm) {
    // The wpm range maps exactly onto the fixed dot bounds: 60 wpm gives 9_600_000/60_000 = 160 =
    // minDot, and 5 wpm gives 1920 = maxDot; 20 wpm starts dotMs at 480.
    if (wpm < 5 || wpm > 60) GeoUtils.illegal("CW timing profile is invalid");
    minDot = Math.max(1L, 160L);
    maxDot = Math.max(minDot, 1_920L);
    dotMs = Math.max(minDot, 9_600_000L / (wpm * 1_000L));
  }

  /** Feeds one sample span; keyed tells whether the tone is present during it. */
  public final void feed(long startMicros, long durationMicros, boolean keyed) {
    if (durationMicros <= 0L
        || startMicros < 0L
        || startMicros > Long.MAX_VALUE - durationMicros) {
      GeoUtils.illegal("CW sample span is invalid");
      return;
    }
    // A span that does not start where the previous one ended breaks edge timing, so the decoder
    // restarts from this span.
    if (started && startMicros != lastSampleEnd) reset(startMicros);
    if (!started) {
      started = true;
      lastEdgeTime = startMicros;
      keyDown = keyed;
    } else if (keyed != keyDown) {
      long span = startMicros - lastEdgeTime;
      if (keyDown) {
        // Tones shorter than a third of a dot or longer than five dots are rejected and drop the
        // partial character; with dotMs 480, spans of 160 to 2400 are accepted and 960 or more
        // counts as a dash.
        if (span >= dotMs / 3 && span <= 5 * dotMs) {
          boolean dash = span >= 2 * dotMs;
          // More than eight elements cannot form a character, so a ninth element clears the buffer
          // instead of growing it.
          if (elementBuffer.length() < 8) elementBuffer.append(dash ? '-' : '.');
          else elementBuffer.setLength(0);
          if (!dash) {
            pendingSpan = span;
            // Before any text exists, a dot under three quarters of the estimate snaps dotMs down
            // to it; otherwise the estimate moves an eighth of the way, e.g. 480 and a 400 dot
            // give (3360+400)/8 = 470.
            if (text.length() == 0 && span * 4 < dotMs * 3) {
              dotMs = Math.max(minDot, span);
            } else {
              dotMs = Math.min(maxDot, (dotMs * 7 + span) / 8);
            }
          } else pendingSpan = 0;
        } else {
          elementBuffer.setLength(0);
          pendingSpan = 0;
        }
      } else {
        // The tone starts after a silence, so the finished gap is judged before the next element
        // while pendingSpan still holds the preceding dot.
        decodeGap(span, startMicros, true);
      }
      keyDown = keyed;
      lastEdgeTime = startMicros;
    }
    long end = startMicros + durationMicros;
    lastSampleEnd = end;
    // Judging the ongoing silence at each quiet span lets a character or space come out without
    // waiting for the next tone; repeated calls add nothing because the buffer is already empty
    // and the trailing space check stops a second space.
    if (!keyed) decodeGap(end - lastEdgeTime, end, false);
  }

  private void reset(long startMicros) {
    if (startMicros < 0L) {
      GeoUtils.illegal("CW reset span is invalid");
      return;
    }
    // text and dotMs survive a reset; only the element, calibration and event state start over.
    elementBuffer.setLength(0);
    pendingSpan = 0L;
    lastDotEstimate = 0L;
    dotStreak = 0;
    events.clear();
    overflowed = false;
    started = false;
    lastSampleEnd = startMicros;
  }

  public final void decodeGap(long idle, long timestamp, boolean beforeElement) {
    // After a dot, average the dot and the following gap into a unit estimate;
    // the estimate is adopted once two consecutive ones agree within a quarter.
    if (beforeElement
        && pendingSpan > 0
        && idle <= pendingSpan * 3 / 2) {
      // e.g. a 400 dot and a 440 gap give 420; with a previous estimate of 400 (difference 20,
      // within 100) the streak reaches 2 and dotMs becomes 410.
      long estimate = (pendingSpan + idle) / 2L;
      if (text.length() == 0
          && estimate >= minDot
          && estimate <= maxDot) {
        if (lastDotEstimate > 0L
            && Math.abs(estimate - lastDotEstimate)
                <= lastDotEstimate / 4L) {
          dotStreak = Math.min(2, dotStreak + 1);
          if (dotStreak >= 2) dotMs = (lastDotEstimate + estimate) / 2L;
        } else dotStreak = 1;
        lastDotEstimate = estimate;
      }
    }
    if (beforeElement) pendingSpan = 0L;
    if (idle >= 2 * dotMs && elementBuffer.length() > 0) {
      String key = elementBuffer.toString();
      String decoded = (String) MorseCode.morseToText.get(key);
      // Element groups missing from the table decode as '?'; the event is stamped with the
      // tone-off edge of the last element.
      char character = decoded == null ? '?' : decoded.charAt(0);
      text.append(character);
      addEvent(character, lastEdgeTime);
      elementBuffer.setLength(0);
    }
    if (idle >= 5 * dotMs
        && text.length() > 0
        && text.charAt(text.length() - 1) != ' ') {
      text.append(' ');
      addEvent(' ', timestamp);
    }
    // Keeping only the newest 8192 characters bounds memory; events are cleared because they no
    // longer line up with the trimmed text.
    if (text.length() > 8192) {
      text.delete(0, text.length() - 8192);
      events.clear();
      overflowed = true;
    }
  }

  public final void addEvent(char symbol, long timestamp) {
    // Once overflowed, nothing is recorded until reset clears the flag; an add that finds 256
    // stored events empties the list instead of storing.
    if (overflowed) return;
    if (events.size() == 256) {
      events.clear();
      overflowed = true;
      return;
    }
    events.add(new SymbolKey(symbol, timestamp));
  }

}
