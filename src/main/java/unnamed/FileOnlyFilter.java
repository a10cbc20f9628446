package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only regular files; directories and paths that do not exist are rejected.
 */
public final class FileOnlyFilter implements FileFilter {
	public FileOnlyFilter() {
		super();
	}

	@Override
	public final boolean accept(final File file) {
		return file.isFile();
	}
}
