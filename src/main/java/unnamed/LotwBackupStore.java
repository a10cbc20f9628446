/*
 * Keeps one binary backup file in the app's no-backup directory, encrypted with an AES-GCM key
 * held in the Android Keystore under a fixed alias and created on first use. The file holds the
 * magic header, then the 12-byte IV, then the ciphertext with its 16-byte tag. writeBackup
 * produces that layout through AtomicFile, and readBackup checks it before decrypting. Reads,
 * writes and deletes synchronize on the instance, so they don't interleave on one store. The class
 * also has small layout helpers that convert dp with the context's density and build rows of views
 * 48 dp tall.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class LotwBackupStore {
   /**
    * Written unencrypted at the start of every file; on read, all five bytes must match.
    */
   public static final byte[] MAGIC_HEADER =
         new byte[] {'C', 'Q', 'T', 'B', 1};
   private static final String KEY_ALIAS = "belleto_lotw_backup_v1";
   private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
   private static final String FILE_NAME = "lotw-operator-backup-v1.bin";
   private static final int IV_BYTES = 12;
   private static final int TAG_BITS = 128;
   /**
    * A 4 MiB bound on the plaintext, checked both before encrypting and after decrypting.
    */
   private static final int MAX_PAYLOAD_BYTES = 4096 * 1024;
   // Payload limit plus room for the header, IV and authentication tag.
   private static final int MAX_PROTECTED_BACKUP_BYTES =
         MAX_PAYLOAD_BYTES + 256;

   public final Context context;

   // Mode 1 keeps the given context as is; any other mode requires a
   // context and keeps its application context.
   public LotwBackupStore(Context context, int mode) {
      switch (mode) {
         case 1:
            this.context = context;
            return;
         default:
            if (context == null) {
               RemoteDataLoader.throwIllegalMessage("Context is required.");
               // If throwIllegalMessage returns, throw null raises a NullPointerException, so
               // construction never finishes without a context.
               throw null;
            }
            this.context = context.getApplicationContext();
            return;
      }
   }

   /**
    * Returns whether the base file is absent afterwards, so deleting when no backup exists also
    * returns true.
    */
   public synchronized boolean delete() {
      AtomicFile file = getBackupFile();
      file.delete();
      return !file.getBaseFile().exists();
   }

   /**
    * Returns null only when no file exists; a file that is malformed, has an unknown header or
    * fails authentication raises GeneralSecurityException instead.
    */
   public byte[] readBackup() throws IOException, GeneralSecurityException {
      synchronized (this) {
         AtomicFile file = getBackupFile();
         byte[] protectedBytes;
         try {
            protectedBytes = file.readFully();
         } catch (FileNotFoundException ignored) {
            return null;
         }
         // The minimum is 5 + 12 + 16 = 33 bytes, which is header, IV and tag with no ciphertext;
         // the maximum adds 256 bytes to the payload limit.
         if (protectedBytes.length < MAGIC_HEADER.length + IV_BYTES + TAG_BITS / 8
               || protectedBytes.length > MAX_PROTECTED_BACKUP_BYTES) {
            throw new GeneralSecurityException(
                  "Saved TQSL backup is invalid.");
         }
         for (int index = 0; index < MAGIC_HEADER.length; index++) {
            if (protectedBytes[index] != MAGIC_HEADER[index]) {
               throw new GeneralSecurityException(
                     "Saved TQSL backup format is unknown.");
            }
         }
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // The IV is read from bytes 5 through 16, directly after the header, which matches the
         // order writeBackup uses.
         cipher.init(
               Cipher.DECRYPT_MODE,
               getOrCreateKey(),
               new GCMParameterSpec(
                     TAG_BITS,
                     Arrays.copyOfRange(
                           protectedBytes,
                           MAGIC_HEADER.length,
                           MAGIC_HEADER.length + IV_BYTES)));
         // Decrypts everything after the IV. GCM checks the tag here, so a changed byte or a
         // different key makes doFinal throw instead of returning data.
         byte[] payload = cipher.doFinal(
               protectedBytes,
               MAGIC_HEADER.length + IV_BYTES,
               protectedBytes.length
                     - (MAGIC_HEADER.length + IV_BYTES));
         // An empty plaintext is rejected even when it decrypts correctly, mirroring the rule on
         // the write side.
         if (payload.length == 0 || payload.length > MAX_PAYLOAD_BYTES) {
            throw new GeneralSecurityException("Saved TQSL backup is invalid.");
         }
         return payload;
      }
   }

   public synchronized void writeBackup(byte[] payload)
         throws IOException, GeneralSecurityException {
      if (payload.length == 0 || payload.length > MAX_PAYLOAD_BYTES) {
         throw new IOException("TQSL backup is empty or too large.");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed because the key requires randomized encryption, so the cipher generates
      // one. Its length is checked because readBackup assumes exactly 12 bytes.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      byte[] iv = cipher.getIV();
      if (iv.length != IV_BYTES) {
         throw new GeneralSecurityException(
               "Android Keystore returned an unsupported IV.");
      }
      // Encryption finishes before the file is opened, so a cipher failure leaves the existing
      // backup untouched.
      byte[] ciphertext = cipher.doFinal(payload);
      AtomicFile file = getBackupFile();
      FileOutputStream output = null;
      try {
         // AtomicFile writes to a separate file and replaces the backup only in finishWrite. On an
         // error, failWrite discards the partial write and the original error is rethrown.
         output = file.startWrite();
         output.write(MAGIC_HEADER);
         output.write(iv);
         output.write(ciphertext);
         file.finishWrite(output);
      } catch (IOException | RuntimeException error) {
         if (output != null) {
            file.failWrite(output);
         }
         throw error;
      }
   }

   /**
    * Builds a new wrapper on each call, over the same fixed path in the no-backup files directory.
    */
   public AtomicFile getBackupFile() {
      return new AtomicFile(
            new File(context.getNoBackupFilesDir(), FILE_NAME));
   }

   /**
    * Passing null to load opens the Android Keystore, and load failures are rewrapped as
    * GeneralSecurityException. An existing secret key under the alias is reused; otherwise a new
    * AES key is generated under that alias, limited to GCM with no padding, for encryption and
    * decryption.
    */
   public static SecretKey getOrCreateKey() throws GeneralSecurityException {
      KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
      try {
         keyStore.load(null);
      } catch (IOException | CertificateException error) {
         throw new GeneralSecurityException(
               "Android Keystore is unavailable.", error);
      }
      Key existing = keyStore.getKey(KEY_ALIAS, null);
      if (existing instanceof SecretKey) {
         return (SecretKey) existing;
      }
      KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE);
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(
                  KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build();
      generator.init(spec);
      return generator.generateKey();
   }

   /**
    * Lets a view be moved to another parent; a view with no parent or a non-ViewGroup parent is
    * left alone.
    */
   public static void detachFromParent(View view) {
      if (view.getParent() instanceof ViewGroup) {
         ((ViewGroup) view.getParent()).removeView(view);
      }
   }

   // A positive minimum width gives both views a fixed size instead of a weight.
   public void addTextViews(LinearLayout row, LocalCacheStore pair, int minWidthDp, float weight) {
      // The panel form of LocalCacheStore (kind 22) holds its two status views as its delegate.
      TextView[] views = (TextView[]) pair.delegate;
      // Each of the two views is detached, given a minimum width of at least 48 dp and added 48 dp
      // tall; with minWidthDp 0 the minimum becomes 48 dp and the weight is used.
      for (int index = 0; index < 2; index++) {
         TextView view = views[index];
         detachFromParent(view);
         view.setMinWidth(dp(Math.max(48, minWidthDp)));
         row.addView(view, new LinearLayout.LayoutParams(
               LinearLayout.LayoutParams.WRAP_CONTENT,
               dp(48),
               minWidthDp > 0 ? 0F : weight));
      }
   }

   public int dp(int value) {
      // Rounds to the nearest pixel; at density 2.75, 48 dp becomes 132 px.
      return Math.round(value * context.getResources().getDisplayMetrics().density);
   }

   public LinearLayout createRow(int verticalPaddingDp) {
      LinearLayout row = new LinearLayout(context);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      // Horizontal padding is fixed at 7 dp on the left and 5 dp on the right; the caller chooses
      // only the vertical padding.
      row.setPadding(dp(7), dp(verticalPaddingDp), dp(5), dp(verticalPaddingDp));
      return row;
   }

   public LinearLayout.LayoutParams widthParams(int widthDp) {
      return new LinearLayout.LayoutParams(dp(widthDp), dp(48));
   }

   public boolean isLargeScreen() {
      // A smallest width of 600 dp or more counts as large.
      return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
   }

   public LinearLayout.LayoutParams weightParams(float weight) {
      return new LinearLayout.LayoutParams(0, dp(48), weight);
   }
}
