// Stand-in for the ENOVIA kernel API (see README): a session on the database. Transactions are
// only a flag: nothing is undone.
package matrix.db;

import matrix.util.MatrixException;

public class Context {
    final Database database;
    private boolean transactionActive;
    private String vault = "vplm";

    /** Opens a session on a JSON database file. */
    public Context(String databaseFile) throws MatrixException {
        this(Database.load(databaseFile));
    }

    private Context(Database database) {
        this.database = database;
    }

    /** Writes the database back to its file. */
    public void save() throws MatrixException {
        database.save();
    }

    /**
     * Ignores update, so writes pass in a read transaction, which the kernel refuses.
     */
    public void start(boolean update) throws MatrixException {
        transactionActive = true;
    }

    public void start(boolean update, boolean history, boolean triggers) throws MatrixException {
        start(update);
    }

    public void commit() throws MatrixException {
        transactionActive = false;
    }

    public void abort() throws MatrixException {
        transactionActive = false;
    }

    public boolean isTransactionActive() {
        return transactionActive;
    }

    public void setVault(String vault) {
        this.vault = vault;
    }

    public String getVault() {
        return vault;
    }

    public void setApplication(String application) {
    }

    public Context getFrameContext(String name) throws MatrixException {
        Context frame = new Context(database);
        frame.vault = vault;
        return frame;
    }

    public void destroy() throws MatrixException {
        transactionActive = false;
    }
}
