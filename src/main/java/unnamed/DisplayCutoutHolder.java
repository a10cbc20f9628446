package unnamed;

public class DisplayCutoutHolder {
}
