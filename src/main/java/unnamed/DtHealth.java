package unnamed;

public class DtHealth {
}
