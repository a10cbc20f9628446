package unnamed;

public class Decode {
}
