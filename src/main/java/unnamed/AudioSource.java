package unnamed;

public enum AudioSource {
    EVEN_TX, ODD_TX, BOTH;
}
