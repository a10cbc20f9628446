/*
 * Exception that keeps an integer code and also passes it to the superclass with a null second
 * argument.
 */
package unnamed;

public final class CodedFailure extends CodedException {
   public final int code;

   public CodedFailure(int code) {
      super(code, null);
      this.code = code;
   }
}
