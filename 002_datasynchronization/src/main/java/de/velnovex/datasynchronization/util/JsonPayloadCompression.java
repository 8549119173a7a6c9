package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Optional compression of stored JSON payloads. A compressed payload is {@link #PREFIX} followed
 * by Base64 of the GZIP'd UTF-8 JSON, so it stays a String for TEXT columns and Mongo fields.
 *
 * <p>{@link #decode} needs no flag: anything without the prefix is plain JSON and passes through
 * unchanged, so rows written before compression was switched on (or after it was switched off)
 * still read.
 */
final class JsonPayloadCompression {

    private static final Logger LOGGER = Logger.getLogger("DataSync");

    /** Cannot start a JSON text, so it never collides with a plain payload. */
    static final String PREFIX = "gz:";

    /**
     * Limit on the decompressed size, so a corrupt or hostile payload cannot exhaust memory.
     */
    private static final int MAX_DECOMPRESSED_BYTES = 64 * 1024 * 1024;

    private JsonPayloadCompression() {}

    /**
     * @return {@code json} unchanged when compression is off, else the prefixed compressed form
     */
    static String encode(String json, boolean compressionEnabled) {
        if (!compressionEnabled || json == null) return json;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(32, json.length() / 4));
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Cannot happen for an in-memory stream.
            throw new IllegalStateException("GZIP compression failed", e);
        }
        return PREFIX + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * @return the JSON text; plain input unchanged; {@code null} when a compressed payload is
     *         corrupt or too large, which the storage layer treats as an unreadable row
     */
    static @Nullable String decode(@Nullable String stored) {
        if (stored == null || !stored.startsWith(PREFIX)) return stored;
        try {
            byte[] compressed = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                byte[] json = in.readNBytes(MAX_DECOMPRESSED_BYTES + 1);
                if (json.length > MAX_DECOMPRESSED_BYTES) {
                    LOGGER.warning("Compressed payload exceeds " + MAX_DECOMPRESSED_BYTES
                            + " bytes when decompressed; treating it as unreadable.");
                    return null;
                }
                return new String(json, StandardCharsets.UTF_8);
            }
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warning("Corrupt compressed payload; treating it as unreadable: " + e.getMessage());
            return null;
        }
    }
}
