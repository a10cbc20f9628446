package unnamed;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset.
 */
public class DecodeAlignment {
    public Object radioAudio;
    public Object running;
    public Object statusText;
    public Object timeSource;
    public Object result;
    public Object generation;

}
