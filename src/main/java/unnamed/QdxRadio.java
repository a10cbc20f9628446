package unnamed;

public class QdxRadio {
}
