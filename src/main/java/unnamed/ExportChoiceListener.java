package unnamed;

public class ExportChoiceListener {
}
