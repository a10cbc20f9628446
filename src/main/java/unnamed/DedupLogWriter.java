/*
 * Appends single-line records to a log file only when an identical record is not already there.
 * Duplicates are detected by the SHA-256 of the normalized text. Each file's digest set is built
 * once by reading the file back and cached under its canonical path. appendRecord adds a new
 * digest to that cached set only after the write is synced. A failed write, forget or flush drops
 * the set, so the next append rereads the file.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public abstract class DedupLogWriter {
   /**
    * Maps canonical path to the mutable Set of record digests read from that file.
    */
   public static final LruCache digestCache = new LruCache(32, 0.75F, true);

   /**
    * Returns false for a duplicate. Records are limited to one line of 262144 chars after
    * normalization.
    * Class-level locking serializes appends and cache updates.
    */
   public static synchronized boolean appendRecord(File file, String record) throws IOException {
      if (file == null) {
         throw new IOException("Log file is missing.");
      }
      // A null record normalizes to empty and is rejected as empty.
      String normalized = normalizeRecord(record);
      if (normalized.isEmpty()) {
         throw new IOException("Log record is empty.");
      }
      if (normalized.length() > 262144) {
         throw new IOException("Log record is too large.");
      }
      // The file is read back one line per record, so a record spanning lines could never be
      // found again as a duplicate.
      if (normalized.indexOf('\n') >= 0 || normalized.indexOf('\r') >= 0) {
         throw new IOException("Log record spans more than one line.");
      }
      // The canonical path keys the cache, so different spellings of one file share a digest set.
      String canonicalPath = file.getCanonicalPath();
      Set digests = loadDigests(file, canonicalPath);
      String digest = sha256Hex(normalized);
      if (digests.contains(digest)) {
         return false;
      }
      File parentFile = file.getParentFile();
      if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
         throw new IOException("Could not create log directory " + parentFile.getAbsolutePath());
      }

      boolean needsNewline = false;
      if (file.exists() && file.length() > 0L) {
         // checks whether the last byte of the file is a line feed
         boolean endsWithNewline = false;
         try (FileInputStream stream = new FileInputStream(file)) {
            boolean reachedEnd = false;
            long skip;
            // Positions the stream on the last byte. skip may move less than asked, so the loop
            // repeats; when skip makes no progress, one read either advances a byte or reveals the
            // end. For a 10-byte file, 9 bytes are skipped and the next read returns byte 10.
            for (long remaining = file.length() - 1L; remaining > 0L; remaining -= skip) {
               skip = stream.skip(remaining);
               if (skip <= 0L) {
                  if (stream.read() < 0) {
                     reachedEnd = true;
                     break;
                  }
                  skip = 1L;
               }
            }
            if (!reachedEnd) {
               endsWithNewline = stream.read() == 10;
            }
         }
         // A file whose last byte is not a line feed gets one first, so the new record starts its
         // own line.
         if (!endsWithNewline) {
            needsNewline = true;
         }
      }

      try (FileOutputStream stream = new FileOutputStream(file, true)) {
         if (needsNewline) {
            stream.write(10);
         }
         stream.write(normalized.getBytes(StandardCharsets.UTF_8));
         stream.write(10);
         // Syncing before the digest is added means a record counts as present only once it has
         // reached the device.
         stream.getFD().sync();
      } catch (IOException e) {
         // Dropping the cached set after a failure makes the next call reread whatever actually
         // reached the file.
         digestCache.remove(canonicalPath);
         throw e;
      }

      // This is the cached set itself, so adding here updates the cache without a second put.
      digests.add(digest);
      return true;
   }

   public static String sha256Hex(String text) {
      try {
         byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
         StringBuilder builder = new StringBuilder(hash.length * 2);
         for (byte value : hash) {
            // Writes two lowercase hex digits per byte, high nibble first. For byte -1, -1 >>> 4 &
            // 15 is 15 and -1 & 15 is 15, giving "ff".
            builder.append(Character.forDigit(value >>> 4 & 15, 16));
            builder.append(Character.forDigit(value & 15, 16));
         }
         return builder.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException("SHA-256 is unavailable.", e);
      }
   }

   /**
    * Not synchronized itself; appendRecord calls it while holding the class lock.
    */
   public static Set loadDigests(File file, String canonicalPath) throws IOException {
      LruCache cache = digestCache;
      Set cached = (Set) cache.get(canonicalPath);
      if (cached != null) {
         return cached;
      }
      HashSet digests = new HashSet<>();
      if (file.exists()) {
         try (LineReader reader = new LineReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            while (true) {
               PostTxRecovery entry = reader.readLine();
               if (entry == null) {
                  break;
               }
               // Lines the reader flags as pending add no digest, so they never count as
               // duplicates.
               if (entry.pending) {
                  continue;
               }
               String normalized = normalizeRecord(entry.message);
               if (!normalized.isEmpty()) {
                  digests.add(sha256Hex(normalized));
               }
            }
         }
      }
      // A missing or empty file still caches an empty set.
      cache.put(canonicalPath, digests);
      return digests;
   }

   public static synchronized void forget(File file) {
      if (file == null) {
         return;
      }
      try {
         digestCache.remove(file.getCanonicalPath());
      } catch (IOException e) {
         // Falls back to the absolute path when canonicalization fails; that removes the entry
         // only if both paths are the same string.
         digestCache.remove(file.getAbsolutePath());
      }
   }

   /** appendRecord under the name the archive tasks call it by: false for a duplicate. */
   public static boolean digestCache(File file, String record) throws IOException {
      return appendRecord(file, record);
   }

   /** After a file was replaced on disk its cached digests are stale; forget them. */
   public static void flush(File file) {
      forget(file);
   }

   /**
    * Only outer whitespace is stripped, so a line break inside the text survives and appendRecord
    * then rejects the record.
    */
   public static String normalizeRecord(String record) {
      if (record == null) {
         return "";
      }
      String normalized;
      for (normalized = record.trim(); normalized.endsWith("\n") || normalized.endsWith("\r"); normalized = normalized.substring(0, normalized.length() - 1).trim()) {
      }

      return normalized;
   }
}
