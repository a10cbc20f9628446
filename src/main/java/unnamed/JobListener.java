package unnamed;

/**
 * A completion handler installed on a job. The handle it gives back is the node itself:
 * disposing it takes the node off the job's handler list.
 */
public abstract class JobListener extends CompletionNode implements ErrorListener {

    @Override
    public void dispose() {
        getJob().removeNode(this);
    }
}
