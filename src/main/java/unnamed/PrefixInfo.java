package unnamed;

public final class PrefixInfo
  {
    public final String country;
    public final int region;
    public final int cqZone;
    // The regulation catalog revision (RadioUtil.regulationRevision) the allocations come from.
    public final String catalogVersion;
    public final String label;

    public PrefixInfo (int region, int cqZone, String country, String catalogVersion,
                     String label)
      {
        this.country   = country;
        this.region    = region;
        this.cqZone    = cqZone;
        this.catalogVersion = catalogVersion;
        this.label     = label;
      }

    public final boolean isLocal ()
      {
        // Local only with an empty label, region 2, a non-zero CQ zone, and a catalog version equal to
        // regulationRevision(cqZone).
        return label.isEmpty() && region == 2 && cqZone != 0
                       && RadioUtil.regulationRevision(cqZone).equals(catalogVersion);
      }

    public final String displayName ()
      {
        // Local entries get a composed country, region, allocation and catalog revision string. Others
        // return label unchanged.
        return isLocal()
                       ? new StringBuilder(country).append(" · ITU Region ").append(2).append(" · ").append(RadioUtil.allocationName(cqZone)).append(" · ").append(catalogVersion).toString()
                       : label;
      }

    public final String summary ()
      {
        // The sweep status line shows the same text as the allocation picker.
        return displayName();
      }
  }
