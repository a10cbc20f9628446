/*
 * Serves map tile bitmaps from an in-memory cache and schedules background loads for tiles that
 * are missing or stale. getTile returns whatever bitmap it has right away and queues at most one
 * load per key, registering the caller's callback for that key. retainKeys drops callbacks for
 * tiles that are no longer visible and cancels loads that have not started. publish hands a result
 * to the main thread. If that posting fails, publish clears the key's tracking itself. Every
 * tracking collection is read and changed only while holding the monitor of pending.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TileBitmapCache implements AutoCloseable {
   public volatile boolean closed;
   // run on the main thread whenever the last in-flight load has finished
   public Runnable listener;
   public final BitmapCache tileCache;
   // keys with a load queued or running; also the lock for all tracking state
   public final HashSet pending;
   /**
    * Maps each pending key to its BitmapLoadTask. retainKeys and getTile use it to remove a task
    * from the executor or detect that it was already removed.
    */
   public final HashMap tasks;
   /**
    * retainKeys never cancels a key found in this set.
    */
   public final HashSet running;
   /**
    * Callbacks turned away because 96 loads were pending, capped at 16 entries.
    */
   public final LinkedHashSet waitingCallbacks;
   /**
    * Per-key callback sets, each capped at 16 entries by getTile.
    */
   public final HashMap callbacksByKey;
   /**
    * getTile never starts a load for a key in this set.
    */
   public final LinkedHashSet blocked;
   public final LocalCacheStore loader;
   public final AppSupport cacheDirs;
   public final ThreadPoolExecutor executor;
   public final SwitchFunction mainThread;

   public TileBitmapCache(Context context) {
      NetworkGateway gateway = new NetworkGateway(11);
      LocalCacheStore innerStore = new LocalCacheStore(23, gateway);
      LocalCacheStore outerStore = new LocalCacheStore(24, innerStore);
      CacheDirSupplier firstDir = new CacheDirSupplier(context, 0);
      CacheDirSupplier secondDir = new CacheDirSupplier(context, 1);
      AppSupport dirs = new AppSupport(firstDir, secondDir);
      // getTile stops adding at 96 pending keys, and pending includes tasks already running, so
      // its submissions alone never overflow this 96-slot queue. AbortPolicy makes any rejection
      // throw, and getTile catches that.
      ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(96);
      NamedThreadFactory threadFactory = new NamedThreadFactory(7);
      ThreadPoolExecutor.AbortPolicy policy = new ThreadPoolExecutor.AbortPolicy();
      ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, queue, threadFactory, policy);
      Handler handler = new Handler(Looper.getMainLooper());
      SwitchFunction mainFunction = new SwitchFunction(0, handler);
      this.tileCache = new BitmapCache(24576 * 1024);
      this.pending = new HashSet<>();
      this.tasks = new HashMap<>();
      this.running = new HashSet<>();
      this.waitingCallbacks = new LinkedHashSet<>();
      this.callbacksByKey = new HashMap<>();
      this.blocked = new LinkedHashSet<>();
      this.loader = outerStore;
      this.cacheDirs = dirs;
      this.executor = pool;
      this.mainThread = mainFunction;
   }

   public static String tileKey(MapLayerInfo layer, int zoom, int x, int y) {
      int size = 1 << zoom;
      // x wraps into 0..2^zoom-1, while y does not. For example, at zoom 2 the size is 4, so x =
      // -1 gives (-1 + 4) % 4 = 3 and x = 5 gives 1.
      int wrappedX = (x % size + size) % size;
      return layer.id + "/" + zoom + "/" + wrappedX + "/" + y;
   }

   @Override
   public final void close() {
      // closed is set before the pool stops, so a getTile that takes the lock afterwards sees it
      // and starts nothing.
      this.closed = true;
      this.listener = null;
      this.executor.shutdownNow();
      synchronized (this.pending) {
         this.pending.clear();
         this.tasks.clear();
         this.running.clear();
         this.callbacksByKey.clear();
         this.waitingCallbacks.clear();
         this.blocked.clear();
      }
      this.tileCache.evictAll();
   }

   public final Bitmap getTile(MapLayerInfo layer, int zoom, int x, int y, boolean refresh, boolean force, TileCallback callback) {
      boolean fresh = true;
      // A zoom outside 1..13, or a closed cache, returns null without loading.
      if (zoom >= 1 && zoom <= 13 && !this.closed) {
         int size = 1 << zoom;
         if (y >= 0 && y < size) {
            int wrappedX = (x % size + size) % size;
            String key = tileKey(layer, zoom, wrappedX, y);
            long now = Clock.source.getAsLong();
            BitmapEntry entry = (BitmapEntry) this.tileCache.get(key);
            Bitmap bitmap = entry == null ? null : entry.bitmap;
            // The freshness window is 300000 ms for short-lived layers and 2592000000 ms
            // otherwise. A missing entry is never fresh.
            if (entry == null || !AlignmentWindow.isWithin(entry.timestamp, now, layer.shortLived ? 300000L : 2592000000L)) {
               fresh = false;
            }
            // Stale bitmaps of short-lived layers are withheld, while stale long-lived ones are
            // still shown during the reload.
            if (layer.shortLived && !fresh) {
               bitmap = null;
            }
            // The cache is enough when the bitmap is usable and either no refresh was asked, or it
            // is fresh and not forced. For example, refresh=true, fresh=true, force=false returns
            // it, but force=true goes on to load.
            if (bitmap != null && !bitmap.isRecycled() && (!refresh || fresh && !force)) {
               return bitmap;
            }
            BitmapLoadTask task;
            synchronized (this.pending) {
               if (this.closed || this.blocked.contains(key)) {
                  return bitmap;
               }
               // When a load for this key is already queued, the caller only joins its callbacks.
               if (this.pending.contains(key)) {
                  Set callbacks = (Set) this.callbacksByKey.computeIfAbsent(key, new MappingFunction(8));
                  if (callbacks.size() < 16) {
                     callbacks.add(callback);
                  }
                  return bitmap;
               }
               if (this.pending.size() >= 96) {
                  if (this.waitingCallbacks.size() < 16) {
                     this.waitingCallbacks.add(callback);
                  }
                  return bitmap;
               }
               this.pending.add(key);
               task = new BitmapLoadTask(this, key, layer, zoom, wrappedX, y, refresh, force);
               this.tasks.put(key, task);
               Set callbacks = (Set) this.callbacksByKey.computeIfAbsent(key, new MappingFunction(8));
               if (callbacks.size() < 16) {
                  callbacks.add(callback);
               }
            }
            try {
               // execute is called outside the lock, so a task that runs at once does not wait on
               // it.
               this.executor.execute(task);
               return bitmap;
            } catch (RuntimeException | LinkageError e) {
               boolean removed;
               synchronized (this.pending) {
                  // The two-argument remove succeeds only if the map still holds this exact task.
                  // If retainKeys already cancelled it, publish is skipped.
                  removed = this.tasks.remove(key, task);
               }
               if (removed) {
                  publish(key, null);
               }
               return bitmap;
            }
         }
      }
      return null;
   }

   public final void retainKeys(TileCallback callback, Set visibleKeys) {
      synchronized (this.pending) {
         // An empty visible set means this callback wants no tiles at all, so it also leaves the
         // overflow waiting list.
         if (visibleKeys.isEmpty()) {
            this.waitingCallbacks.remove(callback);
         }
         Iterator iterator = this.callbacksByKey.entrySet().iterator();
         while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!visibleKeys.contains(entry.getKey())) {
               ((Set) entry.getValue()).remove(callback);
            }
            // Entries left without callbacks are dropped, even if the callback was never in them.
            // A running load keeps its key in pending and tasks until publish removes it.
            if (((Set) entry.getValue()).isEmpty()) {
               String key = (String) entry.getKey();
               BitmapLoadTask task = (BitmapLoadTask) this.tasks.get(key);
               // only cancel loads that have not started yet
               if (task != null && !this.running.contains(key)) {
                  this.tasks.remove(key);
                  this.pending.remove(key);
                  this.executor.remove(task);
               }
               iterator.remove();
            }
         }
      }
   }

   public final void pruneBlocked() {
      synchronized (this.pending) {
         this.blocked.removeIf(new FilterPredicate(7));
      }
   }

   public final void publish(String key, BitmapEntry entry) {
      boolean posted = false;
      try {
         // The result of apply is read as whether the result was posted to the main thread. A
         // thrown exception is treated as false.
         posted = (Boolean) this.mainThread.apply(new TaskRunnable4(this, key, entry, 23));
      } catch (RuntimeException | LinkageError e) {
         // falls through to local cleanup
      }
      if (!posted) {
         synchronized (this.pending) {
            this.pending.remove(key);
            this.tasks.remove(key);
            this.running.remove(key);
            this.callbacksByKey.remove(key);
            // When posting fails, all waiting callbacks are dropped, not only those for this key.
            this.waitingCallbacks.clear();
         }
         if (entry != null) {
            Bitmap bitmap = entry.bitmap;
            if (bitmap != null) {
               // Nothing will receive this bitmap, so it is recycled here.
               bitmap.recycle();
            }
         }
      }
   }
}
