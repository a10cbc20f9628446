package unnamed;

public interface CacheLookupListener {
}
