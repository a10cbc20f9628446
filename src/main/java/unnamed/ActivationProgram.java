package unnamed;

/**
 * The award programs whose references the logbook splits into its own ADIF fields.
 */
public enum ActivationProgram {
    POTA("POTA"),
    SOTA("SOTA");

    /** The program code as stored in forms and logs. */
    public final String code;

    ActivationProgram(String code) {
        this.code = code;
    }
}
