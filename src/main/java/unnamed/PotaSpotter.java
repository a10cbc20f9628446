package unnamed;

public class PotaSpotter {
}
