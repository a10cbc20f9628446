package unnamed;

import java.io.File;

/** The folder where downloaded catalog files are kept between runs. */
public final class DownloadCache {
    public final File directory;

    public DownloadCache(File directory) {
        this.directory = directory;
    }

    /** The cached file of that name in the folder. */
    public File fileFor(String name) {
        return new File(directory, name);
    }
}
