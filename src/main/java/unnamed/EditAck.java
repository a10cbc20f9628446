/*
 * Immutable acknowledgement of a contact edit: a save status, the contact that was saved, and a
 * one-line message. The constructor ties the contact to the status and bounds the message, and
 * fromError builds the failed form from an exception.
 */
package unnamed;

import java.util.Objects;

public final class EditAck extends BaseRecord {
   public final SaveResult status;
   public final QsoRecord2 contact;
   public final String message;

   public EditAck(SaveResult status, QsoRecord2 contact, String message) {
      super();
      // A contact must be present exactly when the status is SAVED; SAVED with null, or FAILED
      // with a contact, are both rejected.
      boolean hasContact = status == SaveResult.SAVED;
      if(hasContact != (contact != null) ) {
         RemoteDataLoader.throwIllegalMessage("Edit acknowledgement requires an exact saved contact.");
         // If the helper ever returns, throw null still stops construction, with a
         // NullPointerException.
         throw null;
      }

      // Carriage returns and newlines become spaces and the text is cut to 512 chars, so the
      // message stays one bounded line; a null message throws here.
      String safe = message.replace('\n', ' ').replace('\r', ' ');
      if(safe.length() > 512) {
         safe = safe.substring(0, 512);
      }

      this.status = status;
      this.contact = contact;
      this.message = safe;
   }

   public static EditAck fromError(Throwable error) {
      String message = error.getMessage();
      boolean hasText = false;
      if(message != null) {
      int index = 0;
      int length = message.length();

         // Steps by code point so a surrogate pair counts as one character, and stops at the first
         // character that is not whitespace.
         for(; index < length; index += Character.charCount(message.codePointAt(index))) {
            if(!Character.isWhitespace(message.codePointAt(index))) {
               hasText = true;
               break;
            }
         }
      }

      // A null, empty or all-whitespace message is replaced by the exception's simple class name,
      // e.g. IOException.
      if(!hasText) {
         message = error.getClass().getSimpleName();
      }

      return new EditAck(SaveResult.FAILED, null, message);
   }

   @Override
   public final boolean equals(Object other) {
      if(other instanceof EditAck) {
         EditAck y = (EditAck)other;
         // The contact is compared by reference, so two acks holding equal but distinct contact
         // objects are not equal.
         if(status.equals(y.status) && contact == y.contact && message.equals(y.message)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int hashCode() {
      return 31 * (31 * status.hashCode() + Objects.hashCode(contact)) + message.hashCode();
   }

   @Override
   public final String toString() {
   Object[] x = new Object[]{status, contact, message};
      String[] y = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
      StringBuilder out = new StringBuilder(EditAck.class.getSimpleName());
      out.append("[");
      int i = 0;

      for(int end = y.length; i < end; ++i) {
      String z = y[i];
         out.append(z).append("=").append(x[i]);
         if(i != y.length - 1) {
            out.append(", ");
         }
      }

      out.append("]");
      return out.toString();
   }
}
