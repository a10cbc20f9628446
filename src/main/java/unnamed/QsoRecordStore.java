package unnamed;

public class QsoRecordStore {
}
