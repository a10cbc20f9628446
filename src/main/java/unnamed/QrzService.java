package unnamed;

public class QrzService {
}
