package unnamed;

/**
 * The live spot stream's listener: told whether the network is usable (setOnline) and, through
 * the client's update hook, that new spots arrived.
 */
public interface StreamListener {
    void setOnline(boolean online);

    void onUpdate();
}
