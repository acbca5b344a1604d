package common.core.upload;

/**
 * A step of an upload: STARTED, PROGRESS (with the percent sent) or PROCESSING (all sent, the
 * server is working on it). States are equal when their kinds are, whatever their progress.
 */
public class UploadState {
    public static final UploadState STARTED = new UploadState(0, 0);
    public static final UploadState PROGRESS = new UploadState(1, 0);
    public static final UploadState PROCESSING = new UploadState(2, 100);

    private final int kind;
    public final int progress;

    private UploadState(int kind, int progress) {
        this.kind = kind;
        this.progress = progress;
    }

    /** This kind of state at the given percent. */
    public UploadState at(int progress) {
        return new UploadState(kind, progress);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UploadState && ((UploadState) o).kind == kind;
    }

    @Override
    public int hashCode() {
        return kind;
    }
}
