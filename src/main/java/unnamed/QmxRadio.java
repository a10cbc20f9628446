/*
 * Drives a QMX transceiver over a USB CAT port: it identifies firmware, reads and judges operating
 * state, forces a fixed receive state, keys TX, polls meters and prepares a native SWR Tune
 * session. detectModel must run first, because it stores the firmware that firmware() requires
 * before most commands and that selects the SR and RG/AG command forms. readState sends a batch
 * query, parseStatus turns the reply into a RadioSnapshot, and assessState reduces that to a first
 * critical violation plus unverified items. startTune records verified bands in tuningBands, which
 * getBandPolicy consults.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.SneakyThrows;

final public class QmxRadio extends RadioCommandBase
{
    /**
     * Version text given at construction; when it is non-empty, detectModel parses it instead of
     * sending VN.
     */
    public final String firmwareString;
    /**
     * Null until detectModel parses a version; firmware() throws while it is null.
     */
    public FirmwareVersion firmware;
    public final NetworkGateway log;
    /**
     * Bands whose Tune setup passed verification in this session. startTune removes a band before
     * verifying and adds it back only on success, and getBandPolicy upgrades the policy for
     * members.
     */
    public final EnumSet tuningBands =
            EnumSet.noneOf(Band.class);

    /**
     * Reply timeouts in milliseconds, used for the SR read, the meter, TX and RX polls, short
     * state reads and VN, full state reads, and the sixteen-entry band table query.
     */
    private static final int SR_RESPONSE_TIMEOUT_MS = 400;
    private static final int POLL_RESPONSE_TIMEOUT_MS = 500;
    private static final int SAFETY_RESPONSE_TIMEOUT_MS = 800;
    private static final int FULL_STATUS_RESPONSE_TIMEOUT_MS = 1_500;
    private static final int METADATA_RESPONSE_TIMEOUT_MS = 3_000;

    /**
     * Judges a snapshot against the fixed state that applyExplicitState sets. The critical chain
     * checks its conditions in order and keeps only the first hit, so a radio that is both
     * transmitting and in split reports just "radio unexpectedly in TX". Missing values never
     * count as critical; they only become unverified items.
     */
    public static RadioStatus2 assessState( RadioSnapshot status )
    {
        // enabled is Boolean.TRUE, so enabled.equals(x) is true only for a reported true, and
        // false both for false and for null.
        Boolean enabled = Boolean.TRUE;
        Boolean transmitting = (Boolean) status.transmitting;
        Integer txSource = (Integer) status.txSource;
        Integer filterWidth = (Integer) status.filterWidth;
        Boolean voxEnabled = (Boolean) status.vox;
        Integer sideband = (Integer) status.sideband;
        Boolean splitEnabled = (Boolean) status.split;
        String activeVfo = (String) status.vfo;
        String mode = (String) status.mode;

        String criticalViolation =
                enabled.equals( transmitting )
                ? "radio unexpectedly in TX"
                : enabled.equals( splitEnabled )
                ? "split is enabled"
                : ( !activeVfo.isEmpty() && !"0".equals( activeVfo ) )
                ? "VFO A is not selected"
                : ( !mode.isEmpty() && !"6".equals( mode ) )
                ? CodeUtils.concatThree( "radio mode is ", mode, ", expected 6" )
                : ( sideband != null && sideband != 0 )
                ? "USB sideband is not selected"
                : enabled.equals( voxEnabled )
                ? "VOX is enabled"
                : ( filterWidth != null && filterWidth < 3_000 )
                ? "radio is not in digital-width mode"
                : ( txSource != null && txSource != 0 )
                ? "QMX USB TX source is not selected"
                : "none";

        List<String> unverified = new ArrayList<String>();
        if ( transmitting == null ) unverified.add( "RX state not reported" );
        if ( splitEnabled == null ) unverified.add( "split not reported" );
        Boolean ritEnabled = (Boolean) status.rit;
        if ( ritEnabled == null ) unverified.add( "RIT not reported" );
        else if ( ritEnabled ) unverified.add( "RIT remains on" );
        Boolean xitEnabled = (Boolean) status.xit;
        if ( xitEnabled == null ) unverified.add( "XIT not reported" );
        else if ( xitEnabled ) unverified.add( "XIT remains on" );
        if ( activeVfo.isEmpty() ) unverified.add( "VFO not reported" );
        if ( mode.isEmpty() ) unverified.add( "mode not reported" );
        if ( filterWidth == null ) unverified.add( "filter not reported" );
        if ( sideband == null ) unverified.add( "sideband not reported" );
        if ( voxEnabled == null ) unverified.add( "VOX not reported" );
        Integer voxRise = (Integer) status.riseThreshold;
        // Rise and fall must read exactly 40 and 30, the values applyExplicitState writes through
        // Q4 and Q5; a rise of 41, for example, adds "rise threshold unverified".
        if ( voxRise == null || voxRise != 40 ) unverified.add( "rise threshold unverified" );
        Integer voxFall = (Integer) status.fallThreshold;
        if ( voxFall == null || voxFall != 30 ) unverified.add( "fall threshold unverified" );
        if ( txSource == null ) unverified.add( "USB TX source not reported" );
        // The CAT timeout must be reported as on and set to at least 15 seconds; the 20 seconds
        // written by applyExplicitState passes, while 10 would not.
        if ( !Boolean.TRUE.equals( (Boolean) status.catTimeoutEnabled ) ) unverified.add( "CAT timeout unverified" );
        Integer catTimeout = (Integer) status.catTimeoutSeconds;
        if ( catTimeout == null || catTimeout < 15 ) unverified.add( "CAT timeout duration unverified" );

        // The unverified items are joined with a comma and space, giving for example "RIT not
        // reported, XIT remains on", or "none" when the list is empty.
        RadioStatus2 base =
                RadioCommandBase.buildStatus(
                    status,
                        criticalViolation,
                        unverified.isEmpty() ? "none" : String.join( ", ", unverified ) );
        // Rebuilt from base, with the sixth constructor argument taken from the SR flag in the raw
        // reply; that argument is null when no SR answer is present.
        return new RadioStatus2(
                base.model,
                base.frequency,
                base.mode,
                base.variant,
                base.transmitting,
                parseSrFlag( status.raw ),
                base.details,
                base.verification );
    }

    /**
     * Reads an SR protection flag. A whole reply of 0, 1, SR0 or SR1 (SR matched
     * case-insensitively) decides at once; otherwise each semicolon-terminated command is tried in
     * turn and the first match wins. For "TQ0;SR1;" the loop skips TQ0 and returns TRUE. Text
     * after the last semicolon is never examined, and a blank reply gives null.
     */
    public static Boolean parseSrFlag( String captured )
    {
        if ( captured.trim().isEmpty() ) return null;
        String body = captured.trim();
        if ( "0".equals( body ) || "SR0".equalsIgnoreCase( body ) ) return Boolean.FALSE;
        if ( "1".equals( body ) || "SR1".equalsIgnoreCase( body ) ) return Boolean.TRUE;

        // Compound radio responses may contain several semicolon-terminated commands.
        for ( int start = 0; start < captured.length(); ) {
            int end = captured.indexOf( ';', start );
            if ( end < 0 ) break;
            String command = captured.substring( start, end ).trim();
            if ( "0".equals( command ) || "SR0".equalsIgnoreCase( command ) ) return Boolean.FALSE;
            if ( "1".equals( command ) || "SR1".equalsIgnoreCase( command ) ) return Boolean.TRUE;
            start = end + 1;
        }
        return null;
    }

    /**
     * Firmware may start as null; in that case detectModel must run before any command that calls
     * firmware().
     */
    public QmxRadio( UsbCatPort serial,
            String initialVersion,
            FirmwareVersion initialFirmware,
            NetworkGateway logger )
    {
        super( serial );
        this.firmwareString = initialVersion;
        this.firmware = initialFirmware;
        this.log = logger;
    }

    @Override public final LikelihoodProfile getCapabilities()
    {
        return LikelihoodProfile.forType( RigModel.QMX );
    }

    /** Qualified once the firmware is identified at MIN_FIRMWARE or newer. */
    @Override public final boolean isSupportedModel()
    {
        return firmware != null && firmware.versionCode >= FirmwareVersion.MIN_FIRMWARE;
    }

    /** QMX output power is not set over CAT, so no model limit applies (0, as for other such radios). */
    @Override public final int getPowerLimit( PowerSource source ) { return 0; }

    @Override public final int maxPowerForBand( PowerSource source, Band band ) { return 0; }

    /**
     * Returns the model policy for band unchanged unless the band is in tuningBands. In that case
     * its first and third parts are replaced by a supported restriction of 1, and the middle part
     * is kept.
     */
    public final QsoLogStore getBandPolicy(
            Band band )
    {
        QsoLogStore policy = QsoLogStore.forRadioModel( RigModel.QMX, band );
        // Bands whose Tune setup was verified in this radio session get the verified restriction.
        if ( band == null || !tuningBands.contains( band ) ) return policy;
        return new QsoLogStore(
                TuneRestriction.supported(
                        1,
                        "QMX firmware and Tune %=50 safety policy verified for this radio session." ),
                (TuneRestriction) policy.op,
                TuneRestriction.supported(
                        1,
                        "QMX firmware and Tune %=50 safety policy verified for this radio session." ) );
    }

    /** Identifies the firmware, then reads the full radio state. */
    @Override public final RadioStatus2 detectModel()
            throws IOException
    {
        // Firmware is stored before parseStatus runs, because parseStatus calls firmware() to
        // choose RG or AG and would throw while firmware is null.
        String version = firmwareString;
        if ( version.isEmpty() )
            version = ((UsbCatPort)transport).sendAndReadUntil( "VN;", SAFETY_RESPONSE_TIMEOUT_MS, "VN" );
        firmware = FirmwareVersion.parse( version );
        RadioStatus2 identified = assessState( parseStatus( version ) );
        return readState( true ).merge( identified );
    }

    public final void restoreState( RadioStatus2 captured )
            throws IOException
    {
        Long capturedFrequency = captured.frequency;
        // An incomplete snapshot only logs a warning; nothing is sent to the radio.
        if ( capturedFrequency == null ) { Log3.warn( "QMX operating-state snapshot is incomplete." ); return; }
        // Reapply the explicit operating state before restoring the VFO A frequency.
        applyExplicitState( captured );
        setFrequency( capturedFrequency );
        // Success requires the read-back to show receive, the captured frequency and the same
        // detail text; any mismatch goes to NetworkGateway.throwIo with the read-back's
        // description.
        RadioStatus2 verification = readState( false );
        if ( Boolean.FALSE.equals( verification.transmitting )
                && verification.frequency != null
                && verification.frequency.equals( capturedFrequency )
                && captured.getDetailText().equals( verification.getDetailText() ) ) return;
        NetworkGateway.throwIo(
                "QMX operating-state restoration was not verified: ",
                verification.describe(),
                "." );
    }

    /** Require a live product identification before any QMX radio command is sent. */
    public final FirmwareVersion firmware()
    {
        // Throws after a warning when no firmware has been identified, so callers can read
        // versionCode directly from the result.
        if ( firmware != null ) return firmware;
        Log3.warn( "QMX firmware must be identified before radio commands are issued." );
        throw new IllegalStateException( "QMX firmware must be identified before radio commands are issued." );
    }

    @Override public final RigModel getModel() { return RigModel.QMX; }

    /** Poll the TX power and SWR meters. */
    @Override public final MeterReadings readRadioSnapshot()
    {
        // SR is polled with the meters only on TARGET_FIRMWARE or newer. That path drains input
        // and waits with a TerminatorMatcher over TQ, PC and SW, while older firmware uses
        // sendAndReadUntil on the same three labels.
        boolean sr = firmware().versionCode >= FirmwareVersion.TARGET_FIRMWARE;
        UsbCatPort port = ((UsbCatPort)transport);
        String read =
                sr
                ? "TQ;PC;SW;SR;"
                : "TQ;PC;SW;";
        String response;
        if ( sr )
        {
            String[] labels = { "TQ", "PC", "SW" };
            port.drainInput();
            port.writeAscii( read );
            response = port.readReply( POLL_RESPONSE_TIMEOUT_MS, new TerminatorMatcher( labels, 1 ) );
        }
        else
            response = port.sendAndReadUntil(
                        read,POLL_RESPONSE_TIMEOUT_MS,"TQ","PC","SW");
        Integer power = SnapshotParser.intField(response,"PC");
        // PC is divided by 10 and SW by 100, so a PC value of 50 and an SW value of 150 give 5.0
        // and 1.5.
        Double powerW = power == null ? null : power / 10.0;
        Integer swrRatio = SnapshotParser.intField(response,"SW");
        Double swrValue = swrRatio == null ? null : swrRatio / 100.0;
        // A reply with neither number yields null rather than a partial reading.
        if ( powerW == null && swrValue == null )
        {
            Log3.warn( "No numeric TX meter values: " + response );
            return null;
        }
        Boolean stop = parseSrFlag( response );
        // On SR-capable firmware a missing SR flag also yields null, so a reading there never
        // lacks a protection status.
        if ( sr && stop == null ) { Log3.warn( "QMX did not return a valid SR protection status." ); return null; }
        return new MeterReadings(
                powerW, null, swrValue,
                SnapshotParser.flagField(response,"TQ"),
                stop, null, response );
    }

    @Override public final String startTx()
            throws IOException
    {
        // Keys with a bare request; startTx either returns its verified text or reports failure
        // through SpotClient.raiseIo.
        startTx( new TxRequest( "", null, 0L, 0, null, "" ) );
        return "QMX TX state verified";
    }

    /** Reads and assesses the radio state; a full read adds the menu and gain fields. */
    @Override public final RadioStatus2 readState( boolean full )
            throws IOException
    {
        // split drops the trailing empty entry, so the baseline gives ten labels. A full read adds
        // SM, SA, the gain label and LC, for fourteen in all, and sends gain as RG on MIN_FIRMWARE
        // or newer and as AG otherwise.
        List<String> labels = new ArrayList<String>();
        String baseline = "IF;TQ;FW;Q1;Q3;Q4;Q5;SS;QB;QC;";
        for ( String command : baseline.split( ";" ) ) labels.add( command );
        String command = baseline;
        if ( full )
        {
            String gain = firmware().versionCode >= FirmwareVersion.MIN_FIRMWARE ? "RG" : "AG";
            command =
                    CodeUtils.concatThree(
                            "IF;TQ;FW;Q1;Q3;Q4;Q5;SS;QB;QC;SM;SA;",
                            gain,
                            ";LC;" );
            for ( String label : new String[]
                { "SM","SA",gain,"LC" } )
                labels.add( label );
        }
        // Full reads wait FULL_STATUS_RESPONSE_TIMEOUT_MS and short reads wait
        // SAFETY_RESPONSE_TIMEOUT_MS.
        int timeout = full ? FULL_STATUS_RESPONSE_TIMEOUT_MS : SAFETY_RESPONSE_TIMEOUT_MS;
        String survey = ((UsbCatPort)transport).sendAndReadUntil( command, timeout, labels.toArray( new String[0] ) );
        // SR is appended whenever it can be read so SWR protection stays visible.
        return assessState( parseStatus( survey.concat( readProtectionStatus( false ) ) ) );
    }

    /** QMX reports its operating RX state through TQ. */
    @Override public final String verifyRxState()
    {
        // RX, SS0 and a TQ query go out in one write after input is drained. The state counts as
        // confirmed only when the reply holds a TQ entry of 0; otherwise a warning is logged and
        // null is returned, which verifyReceive turns into an IOException.
        UsbCatPort port = ((UsbCatPort)transport);
        port.drainInput();
        port.writeAscii( "RX;SS0;TQ;" );
        String response =
                port.readReply(
                        POLL_RESPONSE_TIMEOUT_MS,new TaskRunner2(9,"0"));
        if (!UsbCatPort.containsTqEntry(response,"0"))
        { Log3.warn( CodeUtils.concatThree(
                "QMX RX state was not confirmed (", response, ")" ) ); return null; }
        return "QMX RX state verified";
    }

    /**
     * Sets VFO A and reads the state back: the frequency counts only when the radio reports
     * exactly it while in receive.
     */
    public final SpotSupport verifyFrequency( long hz )
            throws IOException
    {
        setFrequency( hz );
        RadioStatus2 state = readState( false );
        if ( state.frequency == null || state.frequency.longValue() != hz
                || !Boolean.FALSE.equals( state.transmitting ) )
            NetworkGateway.throwIo( "QMX frequency was not verified: ", state.describe(), "." );
        // Both SpotSupport values are the read-back frequency.
        return new SpotSupport( state.frequency, state.frequency );
    }

    /** Returns the radio to receive and reads the operating frequency back. */
    public final SpotSupport verifyReceive()
            throws IOException
    {
        if ( verifyRxState() == null ) throw new IOException( "QMX RX state was not confirmed." );
        RadioStatus2 state = readState( false );
        if ( state.frequency == null || !Boolean.FALSE.equals( state.transmitting ) )
            NetworkGateway.throwIo( "QMX receive state was not verified: ", state.describe(), "." );
        return new SpotSupport( state.frequency, state.frequency );
    }

    /** MD6 is Digi/USB. */
    public final int getModeCode() { return 6; }

    /**
     * A null status is treated as empty text. The common fields come from
     * SnapshotParser.parseFields, and the QMX menu and gain fields come from individual labels.
     * firmware() is called to pick the gain label, so this throws until the firmware is known.
     */
    public final RadioSnapshot parseStatus( String status )
    {
        String response = status == null ? "" : status;
        SnapshotFields fields = SnapshotParser.parseFields(response);
        return new RadioSnapshot(
                response,(Long) fields.frequencyHz,RigModel.QMX,
                SnapshotParser.stringField(response,"VN"), (Boolean) fields.rit, (Integer) fields.ritOffset,
                (Boolean) fields.xit, (Boolean) fields.transmitting, (Boolean) fields.split, (String) fields.mode,
                (String) fields.vfo, SnapshotParser.intField(response, "FW"),
                SnapshotParser.intField(response, "Q1"),
                SnapshotParser.flagField(response, "Q3"),
                SnapshotParser.intField(response, "Q4"),
                SnapshotParser.intField(response, "Q5"),
                SnapshotParser.intField(response, "SS"),
                SnapshotParser.intField(response, "SM"),
                SnapshotParser.intField(response, "SA"),
                SnapshotParser.intField(response, firmware().versionCode >= FirmwareVersion.MIN_FIRMWARE ? "RG" : "AG"),
                SnapshotParser.flagField(response, "QB"),
                SnapshotParser.intField(response, "QC"),
                SnapshotParser.stringField(response, "LC"));
    }

    /**
     * Returns the raw SR reply when it parses, and an empty string otherwise. With required false,
     * bad replies and IOExceptions both yield the empty string; with required true, both end in an
     * IOException.
     */
    public final String readProtectionStatus( boolean required )
            throws IOException
    {
        // SR is only queried on firmware that supports it.
        if ( firmware().versionCode < FirmwareVersion.TARGET_FIRMWARE ) return "";
        try {
            String response =
                    ((UsbCatPort)transport).sendAndRead(
                            1,SR_RESPONSE_TIMEOUT_MS,"SR;");
            if (parseSrFlag(response) != null) return response;
            if ( required )
                throw new IOException(
                        "QMX did not return a valid SR protection status." );
        } catch (IOException error) {
            if ( required ) throw error;
            // A failed optional SR read is ignored.
        }
        return "";
    }

    /** Puts the radio into a fixed, known operating state. */
    @Override public final String applyExplicitState( RadioStatus2 state )
    {
        // Pauses separate the command groups. The closing RX and drainInput discard pending
        // replies so that later reads start empty. The returned text describes the intended state
        // and is not read back from the radio.
        UsbCatPort port = ((UsbCatPort)transport);
        // Leave TX first.
        port.writeAscii("RX;");
        sleepMillis(40);
        // VFO A for receive and transmit, split and RIT off.
        port.writeAscii("FR0;FT0;SP0;RT0;");
        sleepMillis(60);
        // Clear RIT and select Digi/USB with I/Q and VOX off.
        port.writeAscii("RC;MD6;Q90;Q10;Q30;");
        sleepMillis(60);
        // VOX rise and fall thresholds.
        sendTwoDigitLevel(port,"Q4",40);
        sleepMillis(40);
        sendTwoDigitLevel(port,"Q5",30);
        sleepMillis(40);
        port.writeAscii("SS0;");
        sleepMillis(40);
        // Enable a 20-second CAT timeout.
        port.writeAscii("QB1;QC20;");
        sleepMillis(80);
        port.writeAscii("RX;");
        port.drainInput();
        return "QMX explicit state: RX, VFO A, simplex, RIT off/zero, Digi/USB, I/Q off, VOX off, Q4=40 rise, Q5=30 fall, CAT timeout=20s";
    }

    /**
     * Sets the USB receive gain to percent and verifies it. It uses RG on MIN_FIRMWARE or newer and
     * AG otherwise.
     */
    @Override public final int setAudioOutputLevel( int percent )
            throws IOException
    {
        // The AG form passes "0" as the extra argument to setLevelAndVerify, and the RG form
        // passes an empty string.
        String command = firmware().versionCode >= FirmwareVersion.MIN_FIRMWARE ? "RG" : "AG";
        return setLevelAndVerify(
                percent, command, command.equals("AG") ? "0" : "",
                "USB receive RF gain" );
    }

    @Override public final int readAudioOutputLevel()
            throws IOException
    {
        return readLevel(
                firmware().versionCode >= FirmwareVersion.MIN_FIRMWARE ? "RG" : "AG",
                "USB receive RF gain" );
    }

    /**
     * Throws IOException without keying when SR reports a trip, and after sending RX when TQ1 is
     * not confirmed, so no caller takes the radio for keyed.
     */
    /** Keys through startTx with a bare request; keepKeying is told before the key-up command. */
    @Override public final String transmit( FrameCallback keepKeying )
            throws IOException
    {
        keepKeying.begin();
        return startTx( new TxRequest( "", null, 0L, 0, null, "" ) );
    }

    /**
     * Protection is checked before anything is written, and request.ensureActive runs before
     * draining and again before keying. On firmware older than TARGET_FIRMWARE,
     * readProtectionStatus returns empty and parseSrFlag gives null, so keying proceeds without an
     * SR check. TX is reported only once TQ answers 1.
     */
    public final String startTx( TxRequest request )
            throws IOException
    {
        UsbCatPort port = ((UsbCatPort)transport);
        // Refuse TX while the radio reports its SWR protection as tripped.
        String protection =
                readProtectionStatus(
                        firmware().versionCode >= FirmwareVersion.TARGET_FIRMWARE );
        Boolean trip = parseSrFlag( protection );
        if ( trip != null && trip ) { SpotClient.raiseIo( "QMX SWR protection is locked; clear it manually on the radio." ); return null; }
        request.ensureActive();
        port.drainInput();
        request.ensureActive();
        port.writeAscii( "TX;TQ;" );
        String response = port.readReply( POLL_RESPONSE_TIMEOUT_MS, new TaskRunner2( 9, "1" ) );
        if ( UsbCatPort.containsTqEntry( response, "1" ) ) return "QMX TX state verified";
        // Unconfirmed keying is followed by RX;SS0; before raiseIo, so a failure never leaves TX
        // requested.
        port.writeAscii( "RX;SS0;" );
        SpotClient.raiseIo( CodeUtils.concatThree( "QMX TX state was not confirmed (", response, ")" ) );
        return null;
    }

    /**
     * Queries band-table entries 0 to 15 in one write of sixteen MM commands and collects a band
     * from each MM segment of the reply, in reply order and without duplicates. A numeric field
     * such as "MM7;" maps to the band whose positive code is 7; non-numeric text goes to
     * Band.fromLabel. When nothing maps, the band containing frequencyHz, if any, becomes the only
     * entry.
     */
    @Override public final List frequencyPlan( long frequencyHz )
    {
        LinkedHashSet<Band> candidates = new LinkedHashSet<Band>();
        StringBuilder command = new StringBuilder();
        for ( int i = 0; i < 16; ++i )
            command.append( "MMBand config.|Band name (m)[" ).append( i ).append( "];" );
        String response =
                ((UsbCatPort)transport).sendAndRead(16,METADATA_RESPONSE_TIMEOUT_MS,command.toString());
        // Scanning stops at the first MM that has no semicolon after it.
        for ( int start = 0; start < response.length(); ) {
            start = response.indexOf( "MM", start );
            if ( start < 0 ) break;
            int end = response.indexOf( ';', start );
            if ( end < 0 ) break;
            String field = response.substring( start + 2, end );
            Band parsed = null;
            try {
                int code = Integer.parseInt( field.trim() );
                for ( Band candidate : Band.values() )
                    if ( candidate.code > 0 && candidate.code == code ) { parsed = candidate; break; }
            } catch ( NumberFormatException ignored ) {
                // Some variants return a display string instead of a numeric band code.
                parsed = Band.fromLabel( field );
            }
            if ( parsed != null ) candidates.add( parsed );
            start = end + 1;
        }
        Band failureFallback = Band.forFrequency( frequencyHz );
        if ( candidates.isEmpty() && failureFallback != null )
            candidates.add( failureFallback );
        return new ArrayList( candidates );
    }

    @SneakyThrows
    public final RadioSession4 startTune( int mode, Band band )
    {
        if ( mode == 0 ) { Log2.error( "Radio service is required." ); return null; }
        if ( mode == 2 )
        { Log3.warn( "Auto Tune is unavailable on QMX: it has no antenna tuner." ); return null; }
        if ( band == null ) { Log3.warn( "QMX tuning requires a selected band." ); return null; }
        UsbCatPort port = ((UsbCatPort)transport);
        String label = band.label;
        FirmwareVersion current = firmware();
        if ( current.versionCode < FirmwareVersion.MAX_FIRMWARE )
        { Log3.warn( CodeUtils.appendTwo(
                new StringBuilder( "QMX native SWR Tune requires firmware 1_04_004 or newer; radio reports " ),
                current.rawVersion, "." ) ); return null; }

        // The state read here is the snapshot restored later. It must show a positive frequency,
        // receive, mode 6, the requested band, and a band present in the radio's band table.
        RadioStatus2 originalState = readState( false );
        if ( originalState.frequency == null || originalState.frequency <= 0 )
            { Log3.warn( "QMX tuning cannot snapshot the operating frequency." ); return null; }
        if ( !Boolean.FALSE.equals( originalState.transmitting ) )
            { Log3.warn( "QMX tuning requires verified receive state." ); return null; }
        if ( !"6".equals( originalState.getDetailText() ) )
        { throw new IOException( CodeUtils.appendTwo(
                new StringBuilder( "QMX tuning requires the configured Digi/USB mode; radio reports MD" ),
                            originalState.getDetailText().isEmpty() ? "?" : originalState.getDetailText(), "." ) ); }
        Band currentBand = Band.forFrequency( originalState.frequency );
        if ( currentBand != band )
            throw new IOException( "QMX tuning band " + label
                    + " does not contain the current operating frequency "
                    + originalState.frequency + " Hz." );
        if ( !frequencyPlan( originalState.frequency ).contains( band ) )
        { Log3.warn( CodeUtils.concatThree( "QMX does not report ", label, " in its installed band table." ) ); return null; }

        // Prove the exact firmware/Tune-power configuration for this session only
        // after all radio-state preconditions pass.
        tuningBands.remove( band );
        // The band has already been removed from tuningBands, so any failure below leaves
        // getBandPolicy on the plain model policy for it.
        IOException failure = null;
        try {
            // Tune at 50 percent is verified for every mode, and mode 3 also verifies the sweep
            // shape; restoreState runs on the success path as well as in the failure handling
            // below.
            new QmxRadioVerifier( port ).ensureTuneAt50();
            if ( mode == 3 )
                new QmxRadioVerifier( port ).verifySweepShape();
            // Restore the captured operating state.
            restoreState( originalState );
        } catch ( IOException verificationFailure )
        { failure = verificationFailure; }
        catch ( RuntimeException | LinkageError unexpectedFailure )
        { failure = new IOException(
                CodeUtils.appendExceptionName( "QMX Tune safety preparation failed: ", unexpectedFailure ),
                    unexpectedFailure ); }
        // On failure the snapshot is restored again, any cleanup error is attached as suppressed,
        // and the original failure is thrown. If restoreState itself failed in the try block, it
        // runs a second time here.
        if ( failure != null ) {
            try { restoreState( originalState ); }
            catch ( IOException |RuntimeException|LinkageError cleanupFailure )
            { failure.addSuppressed( cleanupFailure ); }
            throw failure;
        }

        // Adding the band makes getBandPolicy return the session-verified policy; mode 1 takes its
        // base restriction and other modes take its init restriction as the operator cap.
        tuningBands.add( band );
        TuneRestriction operatorCap =
                (TuneRestriction) (( mode == 1 ) ? getBandPolicy(band).base
                 : getBandPolicy(band).init);
        return new QmxTuneSession(port, new RuntimeServiceHub(
                        5,
                        this,
                        band,
                        false),
                log,mode,operatorCap,band,originalState);
    }
}
