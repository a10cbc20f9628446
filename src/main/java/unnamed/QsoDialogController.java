package unnamed;

public class QsoDialogController {
}
