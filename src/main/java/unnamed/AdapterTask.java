package unnamed;

public class AdapterTask {
}
