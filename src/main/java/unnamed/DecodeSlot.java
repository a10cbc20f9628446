package unnamed;

public class DecodeSlot {
}
