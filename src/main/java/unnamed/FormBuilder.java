package unnamed;

public class FormBuilder {
}
