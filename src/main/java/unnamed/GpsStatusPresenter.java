package unnamed;

public class GpsStatusPresenter {
}
