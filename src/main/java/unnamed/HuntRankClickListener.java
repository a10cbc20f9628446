package unnamed;

public class HuntRankClickListener {
}
