package unnamed;

public class GeographyLoader {
}
