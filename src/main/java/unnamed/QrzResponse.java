package unnamed;

public class QrzResponse {
}
