package unnamed;

public class ForeignKeyInfo {
}
