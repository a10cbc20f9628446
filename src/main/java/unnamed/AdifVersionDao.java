package unnamed;

public class AdifVersionDao {
}
