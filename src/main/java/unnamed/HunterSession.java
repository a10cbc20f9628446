package unnamed;

public class HunterSession {
}
