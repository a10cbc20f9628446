package unnamed;

public class ArrayCollection {
}
