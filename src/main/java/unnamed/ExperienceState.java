package unnamed;

public class ExperienceState {
}
