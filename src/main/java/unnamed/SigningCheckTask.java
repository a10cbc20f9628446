/*
 * Checks that local LoTW signing works for the current station. Mode 0 reads the TQSL backup and
 * signs a fixed sample report with the certificate found for the stored callsign at the current
 * host time. It then publishes the outcome and queues mode 1, mode 2 or a SwitchTask on the host.
 * Modes 1 and 2 write the matching message to the dialog's progress label.
 */
package unnamed;

import android.widget.TextView;

import java.util.Arrays;

public final class SigningCheckTask implements Runnable {
    public final int mode;
    public final QsoLogStore holder;


    public SigningCheckTask(QsoLogStore holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        QsoLogStore holder = this.holder;
        switch (mode) {
            case 0:
                LogbookRepository repository = (LogbookRepository) holder.settings;
                byte[] bundle = null;
                byte[] record = null;
                try {
                    bundle = ((LotwBackupStore) holder.host).readBackup();
                    if (bundle == null) {
                        // With no backup there is nothing to sign, so the host shows the import
                        // prompt and nothing is published.
                        repository.runOnHost(new SigningCheckTask(holder, 1));
                    } else {
                        long now = repository.hostTime();
                        String callsign = ((SettingsStore) repository.sessionKey).getCallsign();
                        // now goes both to findSigningCertificate and into the sample
                        // LotwReportState; the signed bytes are used for nothing except this
                        // check.
                        record = LotwSigner.buildSignedRecord(TqslBackups.findSigningCertificate(bundle, now, callsign, now),
                                new LotwReportState(0, now, "W1AW", "20M", "14.074", "FT8"));
                        repository.publish("LOTW|event=LOCAL_SIGNING_CHECK_PASSED");
                        repository.runOnHost(new SigningCheckTask(holder, 2));
                    }
                } catch (Exception | LinkageError e) {
                    repository.publish("LOTW|event=LOCAL_SIGNING_CHECK_FAILED|error=" + e.getClass().getSimpleName());
                    String message = e.getMessage();
                    // The exception's message, which may be null, is passed to the host in a
                    // SwitchTask.
                    repository.runOnHost(new SwitchTask(12, holder, message));
                } finally {
                    // Wipe the backup and signed bytes from memory
                    if (bundle != null) {
                        Arrays.fill(bundle, (byte) 0);
                    }
                    // record stays null if signing throws, so in that case only the backup is
                    // zeroed.
                    if (record != null) {
                        Arrays.fill(record, (byte) 0);
                    }
                }
                break;
            case 1:
                TextView label1 = ((LotwBackupDialogController)holder.cache).progressLabel;
                // Both label updates are skipped when progressLabel is null.
                if (label1 != null) {
                    label1.setText("Import a TQSL backup before checking local signing.");
                }
                break;
            default:
                TextView label2 = ((LotwBackupDialogController)holder.cache).progressLabel;
                if (label2 != null) {
                    label2.setText("Local signing passed for the current station.");
                }
                break;
        }
    }
}
