package unnamed;

public class ActiveStation {
}
