/*
 * Holds either callsign geography tables or the state of one Tune run, and the four shared Object
 * fields take their meaning from whichever constructor built the instance. Tables come from load,
 * which parses three text streams; resolveGroup then finds a country by longest callsign prefix
 * and regions by grid square. A Tune run enters through tune, which reserves the radio, opens a
 * device session and sets the frequency. It then either polls the radio's own carrier after
 * beginTune or plays a generated tone through transmitAudio, and it runs cleanup that restores
 * receive state before returning or rethrowing. Methods that cast the shared fields work only on
 * an instance from the matching constructor.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Either a callsign geography table or a Tune controller, depending on the constructor used;
 * both share the same fields.
 */
public final class Geography {
    /** Tune mode (1 = Tune, 2 = Auto Tune), or the longest known prefix for a table. */
    public final int modeOrPrefixLength;
    /** {@link RadioSession}, or the prefix-to-country map. */
    public final Object radioOrPrefixes;
    /** {@link RuntimeServiceHub}, or the US grid-to-area map. */
    public final Object hubOrUsAreas;
    /** {@link TxCoordinator}, or the Canadian grid-to-province map. */
    public final Object txOrCaAreas;
    /** {@link RadioAudioDevice}, or the DXCC table. */
    public final Object audioOrDxcc;
    /** The table's maps by their own names (null for a Tune controller). */
    public final Map<String, String> prefixes;
    /**
     * In table mode these three name the same map objects as radioOrPrefixes, hubOrUsAreas and
     * txOrCaAreas, so a change through one name shows through the other.
     */
    public final Map<String, String> gridSquares;
    public final Map<String, String> subdivisions;
    /** The Tune controller's mode and audio device by their own names (0 and null for a table). */
    public final int id;
    public final Object device;

    public Geography(final int mode, final RadioSession radio, final RuntimeServiceHub hub,
            final TxCoordinator tx, final RadioAudioDevice audio) {
        // audio may be null, but radio, hub and tx may not; the dependencies are checked first,
        // then the mode, and each problem is passed to RemoteDataLoader.throwIllegalMessage.
        if (radio == null || hub == null || tx == null) RemoteDataLoader.throwIllegalMessage("Tune radio dependencies are required.");
        if (mode != 1 && mode != 2) RemoteDataLoader.throwIllegalMessage("Only Tune and Auto Tune are supported.");
        this.modeOrPrefixLength = mode;
        this.radioOrPrefixes = radio;
        this.hubOrUsAreas = hub;
        this.txOrCaAreas = tx;
        this.audioOrDxcc = audio;
        this.prefixes = null;
        this.gridSquares = null;
        this.subdivisions = null;
        // id and device repeat mode and audio so a Tune controller can be read without casting the
        // shared fields.
        this.id = mode;
        this.device = audio;
    }

    public Geography(final Map<String, String> prefixes, final Map<String, String> usAreas,
            final Map<String, String> caAreas, final PinnedDxccTable dxcc) {
        // The maps are copied, so later changes to the caller's maps do not reach the table, and
        // the copies keep the callers' iteration order.
        this.radioOrPrefixes = new LinkedHashMap<>(prefixes);
        this.hubOrUsAreas = new LinkedHashMap<>(usAreas);
        this.txOrCaAreas = new LinkedHashMap<>(caAreas);
        this.audioOrDxcc = dxcc;
        this.prefixes = (LinkedHashMap<String, String>) radioOrPrefixes;
        this.gridSquares = (LinkedHashMap<String, String>) hubOrUsAreas;
        this.subdivisions = (LinkedHashMap<String, String>) txOrCaAreas;
        this.id = 0;
        this.device = null;
        int m = 0;
        // The longest prefix key bounds the search in resolveGroup; keys K, VE and 3D2 give 3, and
        // an empty prefix map gives 0, so nothing ever matches.
        for (final String p : ((LinkedHashMap<String, String>) radioOrPrefixes).keySet()) m = Math.max(m, p.length());
        this.modeOrPrefixLength = m;
    }

    public static String normalize(final String v) {
        // Locale.US keeps upper-casing independent of the device locale; null becomes the empty
        // string, which every caller treats as absent.
        return v == null ? "" : v.trim().toUpperCase(Locale.US);
    }

    public static Exception toException(final Throwable value) {
        // tune passes Exception or LinkageError here, so a linkage failure in a driver class comes
        // back as an IOException carrying it as the cause.
        return value instanceof Exception ? (Exception) value : new IOException("Tune driver unavailable", value);
    }

    public static Geography load(final InputStream prefixes, final InputStream us, final InputStream ca) throws IOException {
        final LinkedHashMap<String, String> px = new LinkedHashMap<>();
        // A null stream yields an empty map rather than an error, and each reader is closed by
        // try-with-resources even when parsing throws.
        if (prefixes != null) try (BufferedReader r = new BufferedReader(
                new InputStreamReader(prefixes, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] parts = line.split("\\t", 2);
                    // Falls back to lines where the separator is written as the two characters
                    // backslash and t instead of a real tab.
                    if (parts.length != 2) parts = line.split("\\\\t", 2);
                    if (parts.length == 2) {
                        final String prefix = normalize(parts[0]);
                        final String cc = normalize(parts[1]);
                        // A repeated prefix replaces the earlier country but keeps the earlier
                        // position in the map's order.
                        if (!prefix.isEmpty() && !cc.isEmpty()) px.put(prefix, cc);
                    }
                }
            }
        }
        final LinkedHashMap<String, String> usAreas = new LinkedHashMap<>();
        if (us != null) try (BufferedReader r = new BufferedReader(
                new InputStreamReader(us, StandardCharsets.UTF_8))) {
            // code stays empty until the first header line, so data lines before any header are
            // skipped by the check below.
            String code = "";
            for (String line; (line = r.readLine()) != null;) {
                line = line.trim();
                // A header such as FN< makes FN the current code for the lines that follow.
                if (line.endsWith("<")) {
                    code = normalize(line.substring(0, line.length() - 1));
                    continue;
                }
                final int colon = line.indexOf(':');
                // colon <= 0 skips lines with no colon and lines that start with one.
                if (code.isEmpty() || colon <= 0) continue;
                String suffix = line.substring(0, colon).trim();
                final String state = line.substring(colon + 1).replace(",", "").replace(">", "").trim();
                if (suffix.length() == 1) suffix = "0" + suffix;
                if (suffix.length() == 2 && !state.isEmpty()) usAreas.put(code + suffix, normalize(state));
            }
        }
        final LinkedHashMap<String, String> caAreas = new LinkedHashMap<>();
        if (ca != null) try (BufferedReader r = new BufferedReader(
                new InputStreamReader(ca, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                final String[] parts = line.split("\\t", 2);
                if (parts.length != 2) continue;
                final String grid = normalize(parts[0]);
                final String province = normalize(parts[1]);
                // Only the four-character square form, two letters A to R then two digits, is
                // kept, so FN03 is accepted and FN3 or FS03 are skipped.
                if (!grid.matches("[A-R]{2}[0-9]{2}") || province.isEmpty()) continue;
                caAreas.put(grid, province);
            }
        }
        // load never supplies DXCC data; the table it builds always has an empty one.
        return new Geography(px, usAreas, caAreas, new PinnedDxccTable(Collections.emptyMap(), Collections.emptyMap()));
    }

    /** The prefix, US grid-area and Canadian grid-subdivision tables read from their raw files. */
    public static Geography parseTables(final InputStream prefixes, final InputStream gridSquares,
            final InputStream subdivisions) throws IOException {
        return load(prefixes, gridSquares, subdivisions);
    }

    public static List<String> lookupList(final String v, final LinkedHashMap<String, String> values) {
        final String key = normalize(v);
        // Keys shorter than four characters give no areas, and only the first four count, so
        // FN31pr and fn31 read the same entry.
        if (key.length() < 4) return Collections.emptyList();
        final String value = values.get(key.substring(0, 4));
        // ** marks a square with no areas.
        if (value == null || value.isEmpty() || "**".equals(value)) return Collections.emptyList();
        final LinkedHashSet<String> out = new LinkedHashSet<>();
        // Values list areas separated by hyphens, and the set drops repeats while keeping first
        // order: NY-CT-NY gives NY then CT.
        for (final String item : value.split("-")) {
            final String next = normalize(item);
            if (!next.isEmpty()) out.add(next);
        }
        return new ArrayList<>(out);
    }

    public String modeLabel() {
        // Anything other than mode 2 reports as manual Tune.
        return (modeOrPrefixLength == 2 ? "AUTO_TUNE" : "MANUAL_TUNE");
    }

    public String beginTune(final UsbDevice d, RadioSession4 s, final long frequencyHz, final boolean[] started) {
        // Command 3 asks the hub to start transmitting; if it throws, started stays false and tune
        // skips the stop task during cleanup.
        final String output = ((RuntimeServiceHub) hubOrUsAreas).requestTransmitDevice(d, new DeviceCommand(s, 3));
        started[0] = true;
        ((RadioSession) radioOrPrefixes).changeMode(ConnectionState.TX_ACTIVE,
                EnumCodes.scanModeLabel(modeOrPrefixLength).concat(" active"));
        ((TxCoordinator) txOrCaAreas).pending = true;

        ((RadioAudioDevice) audioOrDxcc).logMessage(modeLabel()+"|event=STARTED|frequencyHz="+frequencyHz+"|detail="+output);
        return output;
    }

    public void transmitAudio(final UsbDevice d, RadioSession4 s, final long frequencyHz, final long timeoutMillis, final MeterReadingHandler swr,
            final MeterReadingHandler radioSwr, final boolean[] started, boolean[] audioStarted) {
        try {
            final RadioAudioDevice a = (RadioAudioDevice) audioOrDxcc;
            final AudioDeviceInfo output = a.getAudioDeviceInfo();
            // SpotClient.raiseIo reports the missing route, and the return keeps this method from
            // continuing without an output device.
            if (output == null) {
                SpotClient.raiseIo("No verified USB transmit audio path is selected.");
                return;
            }
            final String route = a.getSerial();
            a.logMessage(modeLabel()+"|event=AUDIO_PREPARED|detail="+route);
            a.getName();
            audioStarted[0] = true;
            final int sampleRate = 48000;
            // 48000 / 1500 gives 32 samples per cycle, one full sine period of a 1500 Hz tone at
            // amplitude 16000.
            final short[] frame = new short[sampleRate / 1500];
            for (int i = 0; i < frame.length; ++i)
                frame[i] = (short) Math.round(16000.0 * Math.sin(2.0 * Math.PI * i / frame.length));
            // 48000 * 30 = 1,440,000 samples, thirty seconds of the tone built by repeating the
            // 32-sample cycle.
            final short[] pcm = new short[sampleRate * 30];
            for (int i = 0; i < pcm.length; ++i) pcm[i] = frame[i % frame.length];
            final AtomicReference<Throwable> telemetryError = new AtomicReference<>();
            final AtomicBoolean telemetryStop = new AtomicBoolean();
            // Shared with TuneTelemetryTask; whatever thread it holds when the session ends is
            // interrupted and joined in the finally block.
            final Thread[] telemetryWorker = { null };
            final long delayMillis = a.getLatency();
            final TuneAudioResult result;
            try {
                result = AlignmentWindow.startAudioSession(output, pcm, sampleRate, 0L,
                        delayMillis, timeoutMillis, timeoutMillis,
                        30000L, 0L, new TuneTelemetryTask(
                                this, d, s, frequencyHz, started, telemetryWorker, timeoutMillis, swr, radioSwr,
                                telemetryStop, telemetryError),
                        new AdifExporter(
                                this, swr, timeoutMillis, telemetryError),
                        new TaskRunner2(28, a), null);
            } finally {
                // Telemetry is stopped even when startAudioSession throws, so no polling thread
                // outlives the audio.
                telemetryStop.set(true);
                stopTelemetry(telemetryWorker[0], telemetryError);
            }
            final int written = result.samples;
            final String routeInfo = result.route;
            // A telemetry failure counts only when the run was not cancelled; once swr reports
            // stale, errors from the stopping worker are ignored.
            if (telemetryError.get() != null && !swr.isStale()) {
                SpotClient.raiseIoCause(
                        EnumCodes.scanModeLabel(modeOrPrefixLength).concat(" telemetry failed."), telemetryError.get());
                return;
            }
            final boolean carrierComplete = swr.isStale();
            if (!result.routeKept) throw new IOException("Tune USB audio route was lost: " + routeInfo);
            // Zero samples written is an error only when the carrier did not end by cancellation.
            if (written <= 0 && !carrierComplete) throw new IOException("Tune carrier audio did not start: " + routeInfo);
            a.logMessage(modeLabel()+"|event=AUDIO_COMPLETE|samples="+written+"|route="+routeInfo);
        } catch (final Throwable e) {
            // Rethrows without wrapping, so tune's catch sees the original checked or unchecked
            // exception.
            throw sneakyThrow(e);
        }
    }

    public TagGroup resolveGroup(final String callsign, final String jurisdiction) {
        // Angle brackets are removed first, so <W1AW> and W1AW resolve the same way.
        final String station = normalize(callsign).replace("<", "").replace(">", "");
        String country = "";
        int matched = -1;
        if (!station.isEmpty()) {
            final List<String> candidates = new ArrayList<>();
            candidates.add(station);
            // The whole call comes first, then each slash-separated part, so VE3ABC/W1 tries
            // VE3ABC/W1, VE3ABC and W1.
            for (final String part : station.split("/"))
                if (!part.isEmpty()) candidates.add(part);
            // Each candidate is tried from the longest allowed length downward, stopping at its
            // first hit; only lengths longer than the best match so far are tried, so a later
            // candidate wins only with a strictly longer prefix.
            for (final String candidate : candidates) for (int size = Math.min(candidate.length(), modeOrPrefixLength); size > matched; --size) {
                final String found = ((LinkedHashMap<String, String>) radioOrPrefixes).get(candidate.substring(0, size));
                if (found != null) {
                    matched = size;
                    country = found;
                    break;
                }
            }
        }
        // An unmatched call leaves country empty, and CountryCodes.countryCodes supplies the code,
        // defaulting to empty when the country is not listed.
        String countryCode = normalize(country).isEmpty() ? "" : (String) CountryCodes.countryCodes.getOrDefault(normalize(country), "");
        List<String> jurisdictions = lookupList(jurisdiction, (LinkedHashMap<String, String>) hubOrUsAreas);
        // A grid with US areas but no matched prefix is taken as a US station.
        if (country.isEmpty() && !jurisdictions.isEmpty()) {
            country = "UNITED STATES";
            countryCode = "US";
        } else if ("CA".equals(countryCode)) {
            jurisdictions = lookupList(jurisdiction, (LinkedHashMap<String, String>) txOrCaAreas);
            if (jurisdictions.isEmpty()) {
                String region = "";
                final String clean = normalize(callsign).replace("<", "").replace(">", "");
                final List<String> candidates = new ArrayList<>();
                candidates.add(clean);
                Collections.addAll(candidates, clean.split("/"));
                for (final String raw : candidates) {
                    final String value = normalize(raw);
                    // The specific VY and VO prefixes are checked before the general V plus letter
                    // plus digit rule, so VY2 gives PE and not the QC that digit 2 would give.
                    if (value.startsWith("VY0")) {
                        region = "NU";
                    } else if (value.startsWith("VY1")) {
                        region = "YT";
                    } else if (value.startsWith("VY2")) {
                        region = "PE";
                    } else if (value.startsWith("VO1") || value.startsWith("VO2")) {
                        region = "NL";
                    } else if (value.length() >= 3 && value.charAt(0) == 'V'
                            && "AEGCX".indexOf(value.charAt(1)) >= 0
                            && Character.isDigit(value.charAt(2))) {
                        // For example VE3XYZ matches V, E and digit 3 and gives ON; digit 0 gives
                        // no region and the next candidate is tried.
                        region = switch (value.charAt(2)) {
                            case '1' -> "NS";
                            case '2' -> "QC";
                            case '3' -> "ON";
                            case '4' -> "MB";
                            case '5' -> "SK";
                            case '6' -> "AB";
                            case '7' -> "BC";
                            case '8' -> "NT";
                            case '9' -> "NB";
                            default -> "";
                        };
                    }
                    if (!region.isEmpty()) {
                        jurisdictions = Collections.singletonList(region);
                        break;
                    }
                }
            }
        } else if (!"US".equals(countryCode)) {
            jurisdictions = Collections.emptyList();
        }
        // TagGroup.EMPTY is returned only when neither a country nor any area was found.
        return country.isEmpty() && jurisdictions.isEmpty()
                ? TagGroup.EMPTY : new TagGroup(country, countryCode, jurisdictions);
    }

    public void stopTelemetry(final Thread worker, final AtomicReference<Throwable> telemetryError) {
        if (worker == null) return;

        // The interrupt asks the worker to stop, and the join then waits at most 1200 ms for it to
        // end.
        worker.interrupt();
        try {
            worker.join(1200);
            if (worker.isAlive()) {
                final IOException timeout = new IOException(
                        EnumCodes.scanModeLabel(modeOrPrefixLength).concat(" telemetry did not stop before cleanup."));
                // Records the timeout only when no telemetry error is set yet, so an earlier, more
                // specific error is kept; the loop ends after one pass either way.
                while (!telemetryError.compareAndSet(null, timeout) && telemetryError.get() == null) {
                }
            }
        } catch (final InterruptedException e) {
            // Restores the caller's interrupt flag before recording the interruption as the
            // telemetry error.
            Thread.currentThread().interrupt();
            while (!telemetryError.compareAndSet(null, e) && telemetryError.get() == null) {
            }
        }
    }

    public PinnedDxccTable tune(final Band band, final long frequencyHz, final long timeoutMillis,
            final MeterReadingHandler swr, final MeterReadingHandler radioSwr) {
        final TxCoordinator tx = (TxCoordinator) txOrCaAreas;
        final RuntimeServiceHub hub = (RuntimeServiceHub) hubOrUsAreas;
        final RadioAudioDevice audio = (RadioAudioDevice) audioOrDxcc;
        final RadioSession radio = (RadioSession) radioOrPrefixes;
        // Fails before touching the device, so no cleanup is needed here. Only a radio whose
        // transport is in receive may start transmitting the tune carrier; it is reserved for the
        // tune here, and a tune that fails below returns it to receive.
        if (!radio.isReceiving()) {
            throw new IllegalStateException("Radio is not in receive state for " +
                    EnumCodes.scanModeLabel(modeOrPrefixLength) + ".");
        }
        // From here on, every path reaches the cleanup below, and a failure before the carrier
        // starts is moved back to RX at the end.
        radio.changeMode(ConnectionState.TX_RESERVED, EnumCodes.scanModeLabel(modeOrPrefixLength).concat(" reserved"));
        final UsbDevice d = audio.getUsbDevice();
        final boolean[] started = new boolean[] { false };
        final boolean[] audioStarted = new boolean[] { false };
        RadioSession4[] session = new RadioSession4[] { null };
        Throwable cleanupError = null;
        RadioStatusReport[] safetyReport = new RadioStatusReport[] { null };
        MeterReadings[] finalSwr = new MeterReadings[] { null };
        final boolean[] txConfirmed = new boolean[] { false };
        // Collects SWR readings taken while transmitting so the final value can be aligned to
        // audio timing for model 2 radios.
        final SwrSampleWindow swrAlignment = new SwrSampleWindow(0);
        Throwable txError = null;
        // Errors other than exceptions and linkage errors skip the state recovery below.
        Throwable fatalError = null;
        try {
            // swr.isStale() acts as the cancel signal, and it is checked between device steps so a
            // cancel stops before the next radio command.
            if (swr.isStale()) {
                throw new InterruptedException("Tune was cancelled.");
            }
            // SafetyRestoreCall opens the session; a null session or one whose capabilities are
            // not usable stops the run before any frequency change.
            session[0] = hub.requestDevice(d, new SafetyRestoreCall(this, band, 0));
            if (session[0] == null || !session[0].getCapabilities().isUsable()) {
                throw new IOException("The active radio did not verify " +
                        EnumCodes.scanModeLabel(modeOrPrefixLength) + " safety.");
            }
            if (swr.isStale()) {
                throw new InterruptedException("Tune was cancelled.");
            }
            // ValueLoader sets the radio to frequencyHz before any carrier starts.
            hub.requestDevice(d, new ValueLoader(session[0], frequencyHz, 0));
            if (swr.isStale()) {
                throw new InterruptedException("Tune was cancelled.");
            }

            final int carrierCapability = session[0].getCapabilities().safetyClass;
            // Safety class 2 means the carrier must come from played audio; any other class uses
            // the radio's own carrier through beginTune.
            if (carrierCapability != 2) {
                final boolean nativeCarrier = session[0].getTunerType() == 2;
                if (nativeCarrier) {
                    audio.getName();
                    // A native carrier still claims the audio device, so cleanup resets it and
                    // receive audio resumes.
                    audioStarted[0] = true;
                }
                beginTune(d, session[0], frequencyHz, started);
                // audio.getLatency() is compared with timeoutMillis as the time spent so far; the
                // loop ends on cancel, on timeout or when the radio reports receive.
                while (!swr.isStale()) {
                    if (audio.getLatency() >= timeoutMillis) {
                        break;
                    }
                    final MeterReadings reading =
                            hub.requestDevice(d, new DeviceCommand(session[0], 1));
                    // Readings with transmitting true or unknown count as carrier readings; only
                    // an explicit false is treated as back in receive.
                    if (!Boolean.FALSE.equals(reading.transmitting)) {
                        finalSwr[0] = reading;
                        swrAlignment.recordSample(audio.getLatency(), reading);
                    }
                    radioSwr.onReading(reading);
                    audio.logMessage(modeLabel()+"|event=TELEMETRY|raw="+reading.raw);
                    if (nativeCarrier && Boolean.FALSE.equals(reading.transmitting)) {
                        txConfirmed[0] = true;
                        if (session[0].getModelId() == 2) {
                            // For model 2 radios the last raw reading is replaced by one computed
                            // from the aligned sample window.
                            finalSwr[0] = swrAlignment.computeFinalSwr(audio.getLatency(),
                                    audio.getDefaultPeriod(), EnumCodes.scanModeLabel(modeOrPrefixLength));
                        }
                        // Command 2 is sent once receive is seen, before leaving the loop.
                        hub.requestDevice(d,
                                new DeviceCommand(session[0], 2));
                        break;
                    }
                    waitForAudio(timeoutMillis, swr);
                }
                // A native carrier that ran out of time without a receive reading fails the run;
                // cancellation alone does not.
                if (nativeCarrier && !txConfirmed[0] && audio.getLatency() >= timeoutMillis) {
                    throw new IOException(
                            EnumCodes.scanModeLabel(modeOrPrefixLength) + " timed out before receive was verified.");
                }
            } else if (modeOrPrefixLength != 2) {
                transmitAudio(d, session[0], frequencyHz, timeoutMillis, swr, radioSwr, started, audioStarted);
            } else {
                // Auto Tune is refused when only an audio carrier is available.
                throw new IOException("Auto Tune requires a verified radio-owned tuner carrier.");
            }
        } catch (final Exception | LinkageError e) {
            txError = toException(e);
        } catch (final Throwable e) {
            fatalError = e;
        }
        // Cleanup steps run in order and each one runs even if an earlier one failed; the first
        // failure becomes cleanupError and later ones are attached as suppressed.
        if (started[0]) try {
            radio.send(new TaskRunner2(26, this));
        } catch (final Exception | LinkageError e) {
            cleanupError = toException(e);
        }
        if (session[0] != null) try {
            // Task 27 runs synchronously and returns the safety report that decides between RX and
            // DISCONNECTED below.
            safetyReport[0] = hub.requestDeviceSync(d,
                    new TaskRunner2(27, session));
        } catch (final Exception | LinkageError e) {
            if (cleanupError == null) cleanupError = toException(e);
            else cleanupError.addSuppressed(e);
        }
        if (audioStarted[0]) try {
            audio.reset();
        } catch (final RuntimeException | LinkageError e) {
            final Exception resumeError = new IOException("Receive audio did not resume after Tune.", e);
            if (cleanupError == null) cleanupError = resumeError;
            else cleanupError.addSuppressed(resumeError);
        }
        tx.pending = false;
        if (safetyReport[0] != null) {
            final boolean safe = safetyReport[0].isComplete();
            ConnectionState measurementState =
                    safe ? ConnectionState.RX : ConnectionState.DISCONNECTED;
            try {
                radio.changeMode(measurementState, safe ?
                        EnumCodes.scanModeLabel(modeOrPrefixLength) + " restored" :
                        EnumCodes.scanModeLabel(modeOrPrefixLength) + " restoration failed");
            } catch (final Exception | LinkageError e) {
                if (cleanupError == null) cleanupError = toException(e);
                else cleanupError.addSuppressed(e);
            }
        }
        if (cleanupError != null) {
            audio.logMessage(modeLabel()+"|event=CLEANUP_FAILED|detail=" +
                    cleanupError.getMessage());
        }
        if (fatalError != null) {
            throw sneakyThrow(fatalError);
        }
        // A cleanup failure fails an otherwise successful run; when the run had already failed,
        // the cleanup failure rides along as suppressed.
        if (txError == null) txError = cleanupError;
        else if (cleanupError != null) txError.addSuppressed(cleanupError);
        if (txError == null) {
            // The result code is 2 when receive was confirmed by the radio, otherwise 1, together
            // with the safety report and last SWR reading.
            return new PinnedDxccTable(txConfirmed[0] ? 2 : 1, safetyReport[0],
                    finalSwr[0]);
        }
        // Move the radio out of a transmit state that the failed Tune left behind.
        try {
            final ConnectionState state = radio.getMode();
            // TX_RESERVED or RECOVERING means no carrier started, so the radio goes back to RX;
            // TX_ACTIVE means a carrier may still be up, so it is marked DISCONNECTED; any other
            // state is left unchanged.
            if (state != ConnectionState.TX_RESERVED && state != ConnectionState.RECOVERING) {
                if (state == ConnectionState.TX_ACTIVE) {
                    radio.changeMode(ConnectionState.DISCONNECTED,
                            EnumCodes.scanModeLabel(modeOrPrefixLength).concat(" cleanup failed"));
                }
            } else {
                radio.changeMode(ConnectionState.RX,
                        EnumCodes.scanModeLabel(modeOrPrefixLength).concat(" did not start"));
            }
        } catch (final Exception e) {
            txError.addSuppressed(e);
        }
        throw sneakyThrow(txError);
    }

    public void waitForAudio(final long timeoutMillis, final MeterReadingHandler swr) {
        try {
            // The wait is the time left before timeoutMillis, capped at 250 ms so cancellation is
            // noticed at least four times a second.
            final long wait = timeoutMillis - ((RadioAudioDevice) audioOrDxcc).getLatency();
            if (wait > 0 && !swr.isStale()) Thread.sleep(Math.min(250, wait));
        } catch (final InterruptedException e) {
            // The InterruptedException reaches tune's catch unchanged and becomes txError there.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so any throwable passes unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
