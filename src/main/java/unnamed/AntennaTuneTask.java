package unnamed;

public class AntennaTuneTask {
}
