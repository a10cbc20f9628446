package unnamed;

public class ProfileState {
}
