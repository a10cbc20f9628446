package unnamed;

/**
 * Hears how far an upload of log rows has got (RuntimeServiceHub.uploadRows): the rows sent so far
 * out of the batch's total.
 */
public interface UploadProgress {
    void onProgress(int sent, int total);
}
