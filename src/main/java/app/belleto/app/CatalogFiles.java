package app.belleto.app;

public class CatalogFiles {
}
