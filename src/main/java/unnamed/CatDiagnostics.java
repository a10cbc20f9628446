package unnamed;

public class CatDiagnostics {
}
