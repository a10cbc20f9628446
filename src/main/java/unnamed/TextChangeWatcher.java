/*
 * Marks a target as changed when text edits arrive, doing its work only in onTextChanged. flags[0]
 * works as a gate: while it is true, every change is ignored. Modes 0 to 3 set the first element
 * of a boolean[] target. Any other mode treats the target as a Range, makes it visible and
 * increments its end.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher { public final int mode; public final Object target; public final boolean[] flags;

        /**
         * Both arrays are kept by reference, so the caller sees gate changes and target marks; the
         * argument order differs from the field order.
         */
        public TextChangeWatcher(boolean[] flags, Object target, int mode) {
            this.mode = mode;
            this.flags = flags;
            this.target = target;
        }

        final private void skipEditFour(Editable editable) {}

        final private void skipChangeOne(CharSequence charSequence, int start, int before, int count) { }

        final private void skipEditFive(Editable editable) {}

        /**
         * Only reads the mode; nothing happens before a change.
         */
        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            int mode = this.mode;

        }

        final private void skipChangeThree(CharSequence charSequence, int start, int before, int count) { }

        final private void skipEditOne(Editable editable) {}

        @Override
        public final void afterTextChanged(Editable editable) {
            int mode = this.mode;
        }

        final private void skipChangeFour(CharSequence charSequence, int start, int before, int count) { }

        final private void skipChangeFive(CharSequence charSequence, int start, int before, int count) { }

        final private void skipEditTwo(Editable editable) {}

        final private void skipEditThree(Editable editable) {}

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            int mode = this.mode;
            Object target = this.target;
            boolean[] flags = this.flags;
            // Modes 0 to 3 behave the same; setting a target that is already true changes nothing.
            switch (mode) {
                case 0 -> {
                    if (!flags[0]) ((boolean[]) target)[0] = true;
                }
                case 1 -> {
                    if (!flags[0]) ((boolean[]) target)[0] = true;
                }
                case 2 ->  {
                    if (!flags[0]) ((boolean[]) target)[0] = true;
                }
                case 3 ->  {
                    if (!flags[0]) ((boolean[]) target)[0] = true;
                }
                default -> {
                    // end grows by one per callback, whatever number of characters changed, e.g.
                    // three callbacks raise end by three.
                    if (!flags[0]) {
                        Range range = (Range) target;
                        range.visible = true;
                        range.end++;
                    }
                }
            }
        }

        final private void skipChangeTwo(CharSequence charSequence, int start, int before, int count) {

        }

    }
