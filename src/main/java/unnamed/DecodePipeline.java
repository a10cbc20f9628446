package unnamed;

public class DecodePipeline {
}
