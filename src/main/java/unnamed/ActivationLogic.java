package unnamed;

/**
 * The POTA reference helper of the activation start form. The start action reads it as the
 * form's dialog host: its locations are the references already chosen for the activation.
 */
public class ActivationLogic extends DialogHost {
}
