/*
 * Builds a reference token of the form "REF.<program>.<reference>". Each part is the URL-safe
 * Base64 of the UTF-8 bytes, without padding, so the dots remain the only separators. A null
 * program id, or a reference that is empty after normalizeCallsigns, is rejected through
 * throwIllegalMessage.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public abstract class ReferenceTokenEncoder {
    public static final Base64.Encoder urlEncoder = Base64.getUrlEncoder().withoutPadding();

    public static String buildReferenceToken(ProgramId programId, String reference) {
        if (programId == null) {
            RemoteDataLoader.throwIllegalMessage("Program ID is required");
            return null;
        }
        String normalized = OperatorUtils.normalizeCallsigns(reference);
        if (normalized.isEmpty()) {
            RemoteDataLoader.throwIllegalMessage("Reference is required");
            return null;
        }
        return "REF."
                + urlEncoder.encodeToString(programId.id.getBytes(StandardCharsets.UTF_8))
                + "."
                + urlEncoder.encodeToString(normalized.getBytes(StandardCharsets.UTF_8));
    }
}
