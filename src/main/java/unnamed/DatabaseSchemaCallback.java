package unnamed;

public class DatabaseSchemaCallback {
}
