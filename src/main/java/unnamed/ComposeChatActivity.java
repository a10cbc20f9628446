package unnamed;

public class ComposeChatActivity {
}
