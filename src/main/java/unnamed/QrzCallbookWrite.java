package unnamed;

public class QrzCallbookWrite {
}
