package unnamed;

public class QualityNote {
}
