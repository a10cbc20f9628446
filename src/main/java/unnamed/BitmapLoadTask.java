/*
 * Runs one queued tile-bitmap load for a TileBitmapCache. It first claims its own entry in the
 * cache's task map, then reads the stored tile from disk and composes it into a bitmap. When
 * allowed, and the copy is missing, forced or too old, it fetches through the cache's loader and
 * writes the new data back. It then publishes the chosen entry, or null, under its key. A composed
 * bitmap that is not published is recycled.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.List;

public final class BitmapLoadTask implements Runnable {
	public final TileBitmapCache cache;

	public final String key;

	public final MapLayerInfo request;

	public final int width;

	public final int height;

	public final int sampleSize;

	public final boolean allowStale;

	public final boolean forceRefresh;

	public BitmapLoadTask(TileBitmapCache cache, String key, MapLayerInfo request, int width, int height, int sampleSize, boolean allowStale, boolean forceRefresh) {
		this.cache = cache;
		this.key = key;
		this.request = request;
		this.width = width;
		this.height = height;
		this.sampleSize = sampleSize;
		this.allowStale = allowStale;
		this.forceRefresh = forceRefresh;
	}

	@Override
	public final void run() {
		synchronized (this.cache.pending) {
			// remove(key, this) succeeds only while this exact task is still registered for the
			// key. A task that was replaced or withdrawn returns here and publishes nothing.
			if (!this.cache.tasks.remove(this.key, this)) {
				return;
			}
		}

		TileBitmapCache cache = this.cache;
		String key = this.key;
		MapLayerInfo request = this.request;
		int requestWidth = this.width;
		int requestHeight = this.height;
		int requestDpi = this.sampleSize;
		boolean allowStaleLocal = this.allowStale;
		boolean forceRefreshLocal = this.forceRefresh;
		BitmapEntry merged = null;
		BitmapEntry cached;

		loaded: {
			readFailed: {
				CachedValue candidate;
				try {
					// Lets the catch below also cover IOExceptions thrown without a declaration.
					if (false) {
						throw (IOException) null;
					}
					// A read failure jumps straight to the fallback below with merged still null,
					// so neither composing nor fetching happens.
					candidate = cache.cacheDirs.loadTileOrFallback(requestWidth, key);
				} catch (IOException | RuntimeException | LinkageError readError) {
					break readFailed;
				}

				if (candidate != null) {
					try {
						if (false) {
							throw (IOException) null;
						}
						merged = new BitmapEntry(LocalCacheStore.composeTiles(candidate), candidate.timestamp);
					} catch (IOException | RuntimeException | LinkageError decodeError) {
						// A compose failure leaves merged null and drops the candidate. The fetch
						// test then treats the tile as missing, and the loader gets no prior data.
						candidate = null;
					}
				}

				try {
					// A fetch happens only when allowStale is set and the copy is forced, absent,
					// or rejected by withinWindow. The window is 300000 ms for short-lived
					// requests and 2592000000 ms otherwise. Example: a long-lived tile stored
					// 2600000000 ms ago is rejected and refetched when allowStale is true.
					if (allowStaleLocal && (forceRefreshLocal || merged == null
							|| !AlignmentWindow.withinWindow(merged.timestamp, Clock.millis.getAsLong(),
									request.shortLived ? 300000L : 2592000000L))) {
						TileResult fetch = cache.loader.loadTile(request, requestWidth, requestHeight, requestDpi, candidate, merged == null ? null : merged.bitmap);

						long now = Clock.millis.getAsLong();
						CachedValue data = fetch.bundle;
						CachedValue updated = new CachedValue(now, (List) data.value);

						// The entry gets the fetch time only when writeTileFile returns 1. Any
						// other result records 0 as its timestamp.
						long storedAt = cache.cacheDirs.writeTileFile(key, requestWidth, updated) != 1 ? 0L : now;
						cached = new BitmapEntry(fetch.bitmap, storedAt);
						break loaded;
					}
					cached = merged;
					break loaded;
				} catch (IOException | RuntimeException | LinkageError storeError) {
				}
			}
			// Reached after a read failure (merged is null, so this gives null) or a fetch or
			// store failure. A long-lived request then falls back to the stale merged copy; a
			// short-lived one publishes null.
			cached = !request.shortLived ? merged : null;
		}

		// The composed bitmap is recycled unless it is the one being published. When cached reuses
		// it, it must stay alive.
		if (merged != null && (cached == null || merged.bitmap != cached.bitmap)) {
			merged.bitmap.recycle();
		}

		cache.publish(key, cached);
	}
}
