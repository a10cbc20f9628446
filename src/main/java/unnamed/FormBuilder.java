package unnamed;

import android.widget.Button;

import java.util.function.ObjIntConsumer;

/**
 * The look of a form's controls: buttons are styled with their emphasis (a ButtonStyler's apply,
 * for example), text fields through the field styler (Clock.createButton and Clock.createTextField).
 */
public class FormBuilder {
    public final ObjIntConsumer<Button> buttonStyle;
    public final FieldStyler fieldStyler;

    public FormBuilder(ObjIntConsumer<Button> buttonStyle, FieldStyler fieldStyler) {
        this.buttonStyle = buttonStyle;
        this.fieldStyler = fieldStyler;
    }

    public void applyButtonStyle(Button button, int emphasis) {
        buttonStyle.accept(button, emphasis);
    }
}
