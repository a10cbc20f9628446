/*
 * Undoes a database-tracker registration when closed. kind decides whether owner is a
 * ClubLogUploader, a LotwUploadManager or, for any other value, a LocalBookHolder. listener is
 * then unregistered from that owner's database tracker.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ListenerRegistration implements AutoCloseable {
   public final int kind;
   public final Object owner;
   public final AtomicBoolean active;
   public final RoomTableObserver listener;

   public ListenerRegistration(Object owner, AtomicBoolean active, RoomTableObserver listener, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.active = active;
      this.listener = listener;
   }

   @Override
   public final void close() {
      switch (this.kind) {
         case 0:
            ClubLogUploader clubLogUploader = (ClubLogUploader)this.owner;
            SyncTask clubLogTask = (SyncTask)this.listener;
            AtomicBoolean clubLogActive = this.active;
            // getClass() throws NullPointerException on a null owner before the flag is touched.
            clubLogUploader.getClass();
            // getAndSet(false) lets only the first close that finds the shared flag set do the
            // unregister, so repeated or concurrent closes do nothing more.
            if (clubLogActive.getAndSet(false)) {
               clubLogUploader.database.getTracker().unregister(clubLogTask);
            }
            break;
         case 1:
            LotwUploadManager lotwManager = (LotwUploadManager)this.owner;
            SyncTask lotwTask = (SyncTask)this.listener;
            AtomicBoolean lotwActive = this.active;
            lotwManager.getClass();
            if (lotwActive.getAndSet(false)) {
               lotwManager.database.getTracker().unregister(lotwTask);
            }
            break;
         default:
            LocalBookHolder qrzSync = (LocalBookHolder)this.owner;
            SyncTask qrzTask = (SyncTask)this.listener;
            AtomicBoolean qrzActive = this.active;
            if (qrzActive.getAndSet(false)) {
               qrzSync.database.getTracker().unregister(qrzTask);
            }
      }

   }
}
