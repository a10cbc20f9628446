package unnamed;

public class ConverterSource {
}
