package unnamed;

public class ArrayBackedMap {
}
