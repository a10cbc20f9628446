package unnamed;

public class BackgroundFactory {
}
