package unnamed;

/** Result code paired with a short text. */
public final class Outcome {
   /**
    * Any variant other than 4, 8 or 10 takes the default path, which trims, flattens line breaks
    * and caps the text.
    */
   public final int code;
   public final String text;
   /**
    * Set only by the save-result constructors (no argument, or a Throwable): whether the work
    * succeeded, and for a failure the message to show and its cause.
    */
   public boolean success;
   public String message;
   public Throwable error;

   /** The exception a coroutine result carries when it is a Failure, else null (the result's exceptionOrNull). */
   public static Throwable exceptionOf(Object result) {
      return result instanceof Failure ? ((Failure) result).exception : null;
   }

   /** A save or flush that succeeded. */
   public Outcome() {
      super();
      this.code = 0;
      this.text = "";
      success = true;
      message = "";
   }

   /**
    * A save or flush that failed. The message is the error's own, trimmed; an error without one
    * is named by its class.
    */
   public Outcome(Throwable error) {
      super();
      this.code = 0;
      String detail = error == null ? null : error.getMessage();
      String shown = detail == null || detail.trim().isEmpty()
            ? (error == null ? "Unknown error." : error.getClass().getSimpleName())
            : detail.trim();
      this.text = shown;
      success = false;
      message = shown;
      this.error = error;
   }

   public Outcome(int code, int variant, String note) {
      super();
      switch(variant) {
      case 4:
         this.code = code;
         text = note == null ? "" : note;
         break;
      case 8:
         if(code == 0) {
            RemoteDataLoader.throwIllegalMessage("Restoration state is required.");
            throw null;
         }
         this.code = code;
         String value = note != null ? note.trim() : "";
         text = value;
         break;
      case 10:
         // A zero code becomes 6, so this variant never stores 0.
         this.code = code == 0 ? 6 : code;
         text = note;
         break;
      default:
         this.code = code;
         value = note != null ? note.trim() : "";
         // Runs of line breaks become one space and the text is capped at 240 chars.
         String x = value.replaceAll("[\\r\\n]+", " ");
         text = x.length() > 240 ? x.substring(0, 240) : x;
         break;
      }
   }

   public Outcome(int code, String note, short unused) {
      super();
      this.code = code;
      this.text = note;
   }

   public Outcome(int code, Throwable error) {
      super();
      this.code = code;
      String value = error == null ? CodeUtils.fetchErrorName(code) : error.getClass().getSimpleName() + ": " + error.getMessage();
      // Capped at 512 chars; with no error the text is the error name for the code.
      text = value.substring(0, Math.min(512, value.length()));
   }

   public Outcome(int code, String label, String note) {
      super();
      this.code = code == 0 ? 4 : code;
      Checks.requireValue(label);
      this.text = note;
   }

   public static Outcome ofText(String text) {
      return new Outcome(3, 10, text);
   }

   /**
    * Code 4 means inactive; the label constructor also turns a zero code into 4.
    */
   public boolean isActive() {
      return code != 4;
   }
}
