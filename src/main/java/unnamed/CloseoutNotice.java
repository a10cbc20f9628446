package unnamed;

public class CloseoutNotice {
}
