package unnamed;

public class AndroidUiDispatch {
}
