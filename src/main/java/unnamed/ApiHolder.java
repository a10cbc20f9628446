package unnamed;

public class ApiHolder {
}
