/*
 * Stamps each validation with a generation number, so a check begun before the latest invalidate()
 * cannot mark the connection validated. Every method locks the instance, so both counters change
 * together.
 */
package app.belleto.app;

/** Generation fence for validating a radio connection. */
final class RadioConnectionValidation {

    private long generation;
    private long validatedGeneration = -1L;

    synchronized long invalidate() {
        generation++;
        validatedGeneration = -1L;
        return generation;
    }

    synchronized long generation() {
        return generation;
    }

    synchronized boolean isCurrent(long candidateGeneration) {
        return candidateGeneration == generation;
    }

    /**
     * For example, a check taken at generation 1 is rejected if invalidate() has since moved the
     * generation to 2.
     */
    synchronized boolean markValidated(long candidateGeneration) {
        if (candidateGeneration != generation) return false;
        validatedGeneration = candidateGeneration;
        return true;
    }

    synchronized boolean validated() {
        return validatedGeneration == generation;
    }
}
