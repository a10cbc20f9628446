/*
 * Wraps a buffered stream and totals the bytes each read actually returns. It throws an
 * IOException naming label once that total passes limit. End of stream and zero-byte reads add
 * nothing.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public final class ByteLimitInputStream extends FilterInputStream {
   public final long limit;
   public final String label;
   public long count;

   public ByteLimitInputStream(BufferedInputStream input, long limit, String label) {
      super(input);
      this.limit = limit;
      this.label = label;
   }

   @Override
   public int read() throws IOException {
      int value = super.read();
      if (value >= 0) {
         this.countBytes(1);
      }

      return value;
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException {
      int read = super.read(buffer, offset, length);
      if (read > 0) {
         this.countBytes(read);
      }

      return read;
   }

   public void countBytes(int count) throws IOException {
      this.count += count;
      // The check runs after adding, so exactly reaching the limit is allowed. With limit 100 and
      // count 90, a 20-byte read makes 110 and throws after the buffer was filled.
      if (this.count > this.limit) {
         throw new IOException(this.label + " exceeded " + this.limit + " decoded bytes.");
      }
   }
}
