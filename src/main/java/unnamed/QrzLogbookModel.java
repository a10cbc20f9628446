package unnamed;

public class QrzLogbookModel {
}
