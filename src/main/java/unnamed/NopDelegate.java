/*
 * A schema callback whose every hook throws IllegalStateException, for places that need a callback
 * object that must never be invoked. It only passes the version and both hashes on to
 * SchemaCallback, so any call into it fails at once.
 */
package unnamed;

public final class NopDelegate extends SchemaCallback {
   @Override
   public final void onCreate(Database database) {
      throw new IllegalStateException("NOP delegate should never be called");
   }

   @Override
   public final void onOpen(Database database) {
      throw new IllegalStateException("NOP delegate should never be called");
   }

   @Override
   public final void onPreMigrate(Database database) {
      throw new IllegalStateException("NOP delegate should never be called");
   }

   @Override
   public final void onPostMigrate(Database database) {
      throw new IllegalStateException("NOP delegate should never be called");
   }

   @Override
   public final void onDestructiveMigrate(Database database) {
      throw new IllegalStateException("NOP delegate should never be called");
   }

   @Override
   public final void onValidate(Database database) {
      throw new IllegalStateException("NOP delegate should never be called");
   }

   @Override
   public final PostTxRecovery createHelper(Database database) {
      throw new IllegalStateException("NOP delegate should never be called");
   }

   public NopDelegate(int version, String hash, String previousHash) {
      super(version, hash, previousHash);
   }
}
