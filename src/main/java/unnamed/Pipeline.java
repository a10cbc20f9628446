package unnamed;

/**
 * One database connection handed to the blocks of a LazyResourceScope step. Statements are
 * prepared on the connection, given to the block and closed when the block returns or throws.
 * The same Pipeline serves every block nested in that step (ContextElement carries it).
 */
public final class Pipeline implements AudioProvider, RequestHandler2 {
    public final BinaryFunction dispatcher;
    public final Database database;

    public Pipeline(BinaryFunction dispatcher, Database database) {
        this.dispatcher = dispatcher;
        this.database = database;
    }

    @Override
    public Database getSource() {
        return database;
    }

    /** Prepares sql, runs action on the statement and returns what the action returns. */
    @Override
    public Object handle(String sql, Executable action, BaseContinuation continuation) {
        return process(sql, action, continuation);
    }

    /**
     * The body of handle. A continuation re-entering with its sign bit set (CoroutineStateMachine
     * or PipelineContinuation) carries the finished result, which is handed back; otherwise the
     * statement is run now on the calling thread.
     */
    public Object process(Object sql, Object action, BaseContinuation continuation) {
        if (continuation instanceof CoroutineStateMachine machine && (machine.label & Integer.MIN_VALUE) != 0) {
            machine.label -= Integer.MIN_VALUE;
            return machine.result;
        }
        if (continuation instanceof PipelineContinuation resumed && (resumed.label & Integer.MIN_VALUE) != 0) {
            resumed.label -= Integer.MIN_VALUE;
            resumed.resumeCount++;
            return resumed.result;
        }
        SqlStatement statement = database.prepare((String) sql);
        try {
            return ((Executable) action).execute(statement);
        } finally {
            statement.close();
        }
    }
}
