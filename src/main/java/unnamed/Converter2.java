package unnamed;

public interface Converter2 {
}
