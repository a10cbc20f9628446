package unnamed;

public class CloudDrive {
}
