// Stand-in for the ENOVIA kernel API (see README): a transaction, built step by step, that
// commits when it is closed.
package matrix.db;

import matrix.util.MatrixException;

public class TransactionParameters {
    private boolean update;

    public static TransactionParameters getParams() {
        return new TransactionParameters();
    }

    public TransactionParameters update() {
        update = true;
        return this;
    }

    public TransactionParameters setHistoryOff() {
        // Ignored here; the kernel turns off history recording.
        return this;
    }

    public SelfClosingTransaction start(Context context) throws MatrixException {
        context.start(update);
        return new SelfClosingTransaction(context);
    }

    public static class SelfClosingTransaction implements AutoCloseable {
        private final Context context;

        SelfClosingTransaction(Context context) {
            this.context = context;
        }

        @Override
        public void close() throws MatrixException {
            context.commit();
        }
    }
}
