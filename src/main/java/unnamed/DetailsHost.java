package unnamed;

public class DetailsHost {
}
