package unnamed;

import java.io.File;

/**
 * Root of the string helper classes (TextUtil, then TextUtilsKt, each adding its own); callers
 * reach every helper through TextUtilsKt.
 */
public abstract class TextBase {
    /**
     * The path made absolute, with "." and ".." segments resolved, so two spellings of one file
     * compare equal. Nothing is read from the file system.
     */
    public static String normalizePath(String path) {
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }
}
