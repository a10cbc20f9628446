package unnamed;

import java.util.Objects;

/**
 * The attempt state that AttemptUpdater steps: how many attempts were made, the deadline of the
 * latest one, what it was for, and whether the client is paused (once paused it stays paused).
 */
public final class ClientState {
    public final long attempts;
    public final long deadline;
    public final DecodeAction mode;
    public final boolean paused;

    public ClientState(long attempts, long deadline, DecodeAction mode, boolean paused) {
        this.attempts = attempts;
        this.deadline = deadline;
        this.mode = mode;
        this.paused = paused;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ClientState) {
            ClientState other = (ClientState) obj;
            return this.attempts == other.attempts && this.deadline == other.deadline
                    && this.paused == other.paused && Objects.equals(this.mode, other.mode);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.attempts, this.deadline, this.mode, this.paused);
    }

    @Override
    public final String toString() {
        return "ClientState(attempts=" + this.attempts + ", deadline=" + this.deadline + ", mode=" + this.mode
                + ", paused=" + this.paused + ")";
    }
}
