package unnamed;

public class FrequencyCommand {
}
