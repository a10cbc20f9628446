package unnamed;

public class DecodeAdmission {
}
