package unnamed;

/** Filters decodes by receive slot; a paused filter lets every slot through until it is resumed. */
public interface RxSlotFilter {
    void setPaused(boolean paused);
}
