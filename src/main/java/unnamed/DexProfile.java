package unnamed;

import java.util.TreeMap;

/**
 * One dex file's part of an ART baseline profile: where it comes from, its checksum and sizes, the
 * hot class indices and the method flags by method index. Reading a profile's metadata fills in
 * typeIdCount and may replace the class list.
 */
public final class DexProfile {
    public final String apkName;
    public final String dexName;
    public final long dexChecksum;
    public long typeIdCount;
    public int classSetSize;
    public final int hotMethodRegionSize;
    public final int numMethodIds;
    public int[] classes;
    public final TreeMap methods;

    public DexProfile(String apkName, String dexName, long dexChecksum, int classSetSize,
                      int hotMethodRegionSize, int numMethodIds, int[] classes, TreeMap methods) {
        this.apkName = apkName;
        this.dexName = dexName;
        this.dexChecksum = dexChecksum;
        this.classSetSize = classSetSize;
        this.hotMethodRegionSize = hotMethodRegionSize;
        this.numMethodIds = numMethodIds;
        this.classes = classes;
        this.methods = methods;
    }
}
