/*
 * Builds an immutable server settings object, normalizing its text values and bounding its counts
 * at construction.
 */
package unnamed;

public final class ServerConfig {
    public final String apiKey;
    public final String callsign;
    public final String secret;
    public final String endpoint;
    public final ApDecodeMode logLevel;
    public final PortSettings priority;
    public final OperatingMode scope;
    public final Boolean debug;
    public final int maxConcurrent;
    public final int maxRetries;
    public final int queueSize;
    public final int batchSize;
    public final boolean secure;

    public ServerConfig(String apiKey, String callsign, String secret, String endpoint, int maxConcurrentUploads, int maxRetries, int queueSize, int batchSize, ApDecodeMode level, PortSettings priority, OperatingMode scope, boolean secure, Boolean checkpoint) {
        this.debug = checkpoint;
        this.apiKey = RuntimeServiceHub.normalizeUpper(apiKey);
        this.callsign = RuntimeServiceHub.normalizeUpper(callsign);
        this.secret = RuntimeServiceHub.normalizeUpper(secret);
        this.endpoint = RuntimeServiceHub.normalizeUpper(endpoint);
        // Each count goes through clamp with its own bounds: concurrency 1 and 100, retries 1 and
        // 20, queue 10 and 100, batch 100 and 2500.
        this.maxConcurrent = RuntimeServiceHub.clamp(maxConcurrentUploads, 1, 100);
        this.maxRetries = RuntimeServiceHub.clamp(maxRetries, 1, 20);
        this.queueSize = RuntimeServiceHub.clamp(queueSize, 10, 100);
        this.batchSize = RuntimeServiceHub.clamp(batchSize, 100, 2500);
        this.logLevel = level;
        // Null priority and scope fall back to NORMAL and NONE; logLevel is kept as given, and
        // debug may stay null.
        this.priority = priority == null ? PortSettings.NORMAL : priority;
        this.scope = scope == null ? OperatingMode.NONE : scope;
        this.secure = secure;
    }
}
