package unnamed;

public class AdifExportJob {
}
