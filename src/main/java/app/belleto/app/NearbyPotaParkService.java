/*
 * Finds parks near a GPS position. It prefers a freshly downloaded catalog for the station's
 * normalized jurisdiction and falls back to a per-jurisdiction catalog cached on disk. find loads
 * through the client only when the internet is flagged available, rewrites the cache and passes
 * the list to the finder; after an online failure, or when offline, it reads the cache instead.
 * Cache files are tab-separated text under a header line that names the format and jurisdiction,
 * with text fields URL-encoded so that tabs or line breaks inside them cannot split a row.
 */
package app.belleto.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NearbyPotaParkService {
    /**
     * May be null: writeCache then does nothing, and cacheFile resolves against the current
     * directory.
     */
    private final File cacheDirectory;
    private final PotaParkCatalogClient client;
    private final NearbyPotaParkFinder finder;

    NearbyPotaParkService(File cacheDirectory) {
        this(cacheDirectory, new PotaParkCatalogClient(), new NearbyPotaParkFinder());
    }

    NearbyPotaParkService(File cacheDirectory,
                          PotaParkCatalogClient client,
                          NearbyPotaParkFinder finder) {
        this.cacheDirectory = cacheDirectory;
        this.client = client;
        this.finder = finder;
    }

    Result find(NearbyPotaParkFinder.Position position,
                String jurisdiction,
                boolean internetAvailable) throws Exception {
        // The normalized value is used as the download key, in the cache file name and in the
        // cache header, so all three stay consistent.
        String normalized =
                StationJurisdiction.normalizeSubdivision(jurisdiction);
        if (position == null || !position.valid()) {
            throw new IllegalArgumentException("GPS position is unavailable");
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    "Station country/subdivision is unavailable");
        }
        // Kept so that a failed download with nothing cached surfaces the real error instead of
        // the generic offline message.
        Exception onlineFailure = null;
        if (internetAvailable) {
            try {
                List<NearbyPotaParkFinder.Park> catalog =
                        client.load(normalized);
                // writeCache swallows its own errors, so a cache problem never blocks the online
                // result; if loading or finder.nearby throws, control falls through to the cache.
                writeCache(normalized, catalog);
                return new Result(finder.nearby(position, catalog), false);
            } catch (Exception ex) {
                onlineFailure = ex;
            }
        }
        List<NearbyPotaParkFinder.Park> cached = readCache(normalized);
        // An empty list covers every cache miss: no file, a wrong header, a read or parse error,
        // or no valid rows.
        if (!cached.isEmpty()) {
            return new Result(finder.nearby(position, cached), true);
        }
        if (onlineFailure != null) throw onlineFailure;
        throw new IllegalStateException(
                "Internet is unavailable and no park catalog is cached");
    }

    private void writeCache(String jurisdiction,
                            List<NearbyPotaParkFinder.Park> parks) {
        if (cacheDirectory == null || parks == null) return;
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) return;
        File target = cacheFile(jurisdiction);
        File temporary = new File(cacheDirectory, target.getName() + ".tmp");
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(temporary),
                        StandardCharsets.UTF_8))) {
            // readCache requires this exact header, so a file written for another jurisdiction or
            // in another format version is ignored.
            writer.write("BELLETO-POTA-CATALOG\t1\t" + jurisdiction);
            writer.newLine();
            for (NearbyPotaParkFinder.Park park : parks) {
                // Invalid parks are skipped, so each written row reloads as a valid Park.
                if (park == null || !park.valid()) continue;
                writer.write(encode(park.reference));
                writer.write('\t');
                writer.write(encode(park.name));
                writer.write('\t');
                writer.write(encode(park.location));
                writer.write('\t');
                // Double.toString output parses back through Double.parseDouble to the same value.
                writer.write(Double.toString(park.latitude));
                writer.write('\t');
                writer.write(Double.toString(park.longitude));
                writer.newLine();
            }
        } catch (Exception ex) {
            // The partial temporary file is removed; the existing cache file is not touched on
            // this path.
            temporary.delete();
            return;
        }
        try {
            // The target is only replaced once a complete temporary file exists.
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            temporary.delete();
        }
    }

    private List<NearbyPotaParkFinder.Park> readCache(String jurisdiction) {
        File source = cacheFile(jurisdiction);
        if (!source.isFile()) return Collections.emptyList();
        List<NearbyPotaParkFinder.Park> parks = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(source),
                        StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            String expected =
                    "BELLETO-POTA-CATALOG\t1\t" + jurisdiction;
            if (!expected.equals(header)) return Collections.emptyList();
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields, so a row whose location encoded to
                // an empty string still has five fields.
                String[] fields = line.split("\\t", -1);
                // Malformed rows are skipped without discarding the rest of the file.
                if (fields.length != 5) continue;
                NearbyPotaParkFinder.Park park =
                        new NearbyPotaParkFinder.Park(
                                decode(fields[0]),
                                decode(fields[1]),
                                decode(fields[2]),
                                Double.parseDouble(fields[3]),
                                Double.parseDouble(fields[4]));
                if (park.valid()) parks.add(park);
            }
        } catch (Exception ex) {
            // A bad number or an I/O error discards the whole cache, not just the row.
            return Collections.emptyList();
        }
        return List.copyOf(parks);
    }

    private File cacheFile(String jurisdiction) {
        // Only uppercase letters, digits and hyphens are kept, so "US-CA" maps to
        // pota-parks-US-CA.tsv and no path separator can reach the file name.
        String safe = jurisdiction
                .replaceAll("[^A-Z0-9-]", "");
        return new File(cacheDirectory == null
                ? new File(".") : cacheDirectory,
                "pota-parks-" + safe + ".tsv");
    }

    private static String encode(String value) {
        String s = value == null ? "" : value;
        try {
            return URLEncoder.encode(
                    s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    private static String decode(String value) {
        String s = value == null ? "" : value;
        try {
            return URLDecoder.decode(
                    s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * Nearby parks plus whether they came from the disk cache rather than a fresh download.
     */
    static final class Result {
        final List<NearbyPotaParkFinder.Park> parks;
        final boolean cached;

        Result(List<NearbyPotaParkFinder.Park> parks,
               boolean cached) {
            this.parks = parks == null
                    ? Collections.emptyList()
                    : List.copyOf(parks);
            this.cached = cached;
        }
    }
}
