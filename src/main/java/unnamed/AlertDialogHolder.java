package unnamed;

public class AlertDialogHolder {
}
