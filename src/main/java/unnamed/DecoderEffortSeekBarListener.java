package unnamed;

public class DecoderEffortSeekBarListener {
}
