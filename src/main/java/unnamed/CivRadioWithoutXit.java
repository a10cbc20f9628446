package unnamed;

public class CivRadioWithoutXit {
}
