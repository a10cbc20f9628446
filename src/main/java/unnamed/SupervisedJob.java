/*
 * Job that, once attached to a parent, decides whether it is supervised by walking the parent
 * chain. isScoped always reports true.
 */
package unnamed;

import sun.misc.Unsafe;

public class SupervisedJob extends BoolBase {
    public final boolean supervised;

    public SupervisedJob(BoolBase parent) {
        super(true);
        attach(parent);
        Unsafe unsafe = UnsafeHolder.unsafe;
        long offset = BoolBase.parentHandleOffset;
        // The parent handle is read volatile through Unsafe. Only a FutureCompletion handle leads
        // to a parent job, and any other handle ends the search.
        ParentAwareHandler handle = (ParentAwareHandler) unsafe.getObjectVolatile(this, offset);
        CompletionNode node;
        if (handle instanceof FutureCompletion) {
            node = (FutureCompletion) handle;
        } else {
            node = null;
        }
        if (node != null) {
            // Walk up the parent chain; supervised as soon as any ancestor is.
            BoolBase ancestor = node.getJob();
            while (true) {
                if (ancestor.getSupervised()) {
                    this.supervised = true;
                    return;
                }
                ParentAwareHandler ancestorHandle = (ParentAwareHandler) UnsafeHolder.unsafe.getObjectVolatile(ancestor, offset);
                CompletionNode ancestorNode;
                if (ancestorHandle instanceof FutureCompletion) {
                    ancestorNode = (FutureCompletion) ancestorHandle;
                } else {
                    ancestorNode = null;
                }
                if (ancestorNode == null) {
                    // Reaching a job with no FutureCompletion handle ends the walk with supervised
                    // false.
                    break;
                }
                ancestor = ancestorNode.getJob();
            }
        }
        // This is also reached when the first handle is not a FutureCompletion, so a job without
        // such a parent is unsupervised.
        this.supervised = false;
    }

    @Override
    public final boolean getSupervised() {
        return this.supervised;
    }

    @Override
    public final boolean isScoped() {
        return true;
    }
}
