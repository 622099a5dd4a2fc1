/*
 * Copies three workspace mapping attributes into their counterparts by running three MQL
 * transition commands, at most once per database. Completion is recorded by a VPLMDataMigration
 * marker object named for this step. mxMain checks for the marker first and returns 0 if it is
 * present. It then runs each command through its own MQLCommand and counts successes in ret. The
 * marker is created only when all three succeed, so a partial run leaves no marker and the whole
 * step runs again later. The static contextStarted flag links startContext, abortContext and
 * commitContext, so an abort rolls back only a transaction this class opened.
 */
import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DataMigrationDWSatt_mxJPO {
	private static String VAULT = "vplm";

	/**
	 * mxMain sends each command with a semicolon appended, in the order 1, 2, 3.
	 */
	public static String cmd1 = "transition attribute copy VPLMatt/WorkspaceMappingTable/WPHYSICALID to VPLMatt/WorkspaceMappingTable/WMAJORID";
	public static String cmd2 = "transition attribute copy VPLMatt/WorkspaceMappingEntry/PHYSICALID to VPLMatt/WorkspaceMappingEntry/MAJORID";
	public static String cmd3 = "transition attribute copy VPLMatt/WorkspaceMappingEntry/P_PHYSICALID to VPLMatt/WorkspaceMappingEntry/P_MAJORID";

	private static final String MARKER_TYPE = "VPLMDataMigration";
	private static final String MARKER_NAME = "ENOVIADWSDataMigration2";
	private static final String MX_MIGSTATUS_ATTR = "VPLMsys/MigrationStatus";
	private static final String FINISHED_STATUS = "FINISHED";

	/**
	 * Set only when startContext opens a transaction. abortContext checks it, while commitContext
	 * commits any active transaction and clears it.
	 */
	private static boolean contextStarted = false;

	public DataMigrationDWSatt_mxJPO() {
		super();
	}

	public DataMigrationDWSatt_mxJPO(Context context, String[] args) throws Exception {
		super();
	}

	/**
	 * If a transaction is already active it is reused, and the flag is not set.
	 */
	private static void startContext(Context context) throws MatrixException {
		if (!context.isTransactionActive()) {
			context.start(true, true, true);
			contextStarted = true;
		}
	}

	private static void abortContext(Context context) throws MatrixException {
		if (contextStarted) {
			context.abort();
			contextStarted = false;
		}
	}

	private static void commitContext(Context context) throws MatrixException {
		if (context.isTransactionActive()) {
			context.commit();
			contextStarted = false;
		}
	}

	/**
	 * Creates the marker in its own transaction, with revision --- and the status attribute set to
	 * FINISHED. If the create fails, the transaction is aborted and the exception rethrown, so
	 * mxMain ends without an exit code.
	 */
	private static BusinessObject createMarker(Context context) throws MatrixException {
		startContext(context);
		AttributeList attributeList = new AttributeList();
		attributeList.add(new Attribute(new AttributeType(MX_MIGSTATUS_ATTR), FINISHED_STATUS));
		BusinessObject obj = new BusinessObject(MARKER_TYPE, MARKER_NAME, "---", VAULT);
		try {
			obj.create(context, "VPLMDataMigration_Policy", null, attributeList);
		} catch (MatrixException e) {
			abortContext(context);
			throw e;
		}
		commitContext(context);
		return obj;
	}

	/**
	 * Queries the vault for objects of the marker type whose name equals the marker name. The
	 * select list is empty because only the count matters, and exactly one match means done. The
	 * read-only transaction is then aborted.
	 */
	private boolean markerExists(Context context) throws Exception {
		Query query = new Query();
		startContext(context);
		query.setVaultPattern(VAULT);
		query.setBusinessObjectType(MARKER_TYPE);
		StringList selectable = new StringList();
		query.setWhereExpression("(name == \"" + MARKER_NAME + "\")");
		QueryIterator queryItr = query.getIterator(context, selectable, (short) 10);
		int count = 0;
		while (queryItr.hasNext()) {
			queryItr.next();
			count++;
		}
		queryItr.close();
		queryItr = null;
		abortContext(context);
		return count == 1;
	}

	public int mxMain(Context context, String[] args) throws Exception {
		int ret = 0;
		context.setVault(VAULT);
		context.setApplication("VPLM");

		// Build command
		StringBuilder command1 = new StringBuilder();
		command1.append(cmd1);
		command1.append(";");

		StringBuilder command2 = new StringBuilder();
		command2.append(cmd2);
		command2.append(";");

		StringBuilder command3 = new StringBuilder();
		command3.append(cmd3);
		command3.append(";");
		
		// Test if migration has already been done
		if (markerExists(context)) {
			System.out.println(MARKER_NAME + " migration already executed");
			return 0;
		}

		// ////////////////////////////
		// execute transitions //
		// ////////////////////////////
		MQLCommand mcmd1 = new MQLCommand();
		boolean done = false;

		try {
			mcmd1.open(context);

			// ///////////// 1
			done = mcmd1.executeCommand(context, command1.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// done stays false if open or executeCommand throws, and then the failing command and
			// the MQLCommand error text are printed. Success adds one to ret.
			if (!done) {
				System.out.println("An error occured while executing " + MARKER_NAME + ":");
				System.out.println(cmd1);
				System.out.println(mcmd1.getError().toString());

			} else {
				ret++;
			}
			mcmd1.close(context);
			mcmd1 = null;
		}

		MQLCommand mcmd2 = null;
		// done is reset before each command so that the previous command's success is not counted
		// twice.
		done = false;

		try {
			mcmd2 = new MQLCommand();
			mcmd2.open(context);

			// ///////////// 2
			done = mcmd2.executeCommand(context, command2.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (!done) {
				System.out.println("An error occured while executing " + MARKER_NAME + ":");
				System.out.println(cmd2);
				System.out.println(mcmd2.getError().toString());

			} else {
				ret++;
			}
			mcmd2.close(context);
			mcmd2 = null;
		}

		MQLCommand mcmd3 = null;
		done = false;

		try {
			mcmd3 = new MQLCommand();
			mcmd3.open(context);

			// ///////////// 3
			done = mcmd3.executeCommand(context, command3.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (!done) {
				System.out.println("An error occured while executing " + MARKER_NAME + ":");
				System.out.println(cmd3);
				System.out.println(mcmd3.getError().toString());

			} else {
				ret++;
			}
			mcmd3.close(context);
			mcmd3 = null;
		}

		// ////////////////////
		// create marker //
		// ////////////////////
		BusinessObject marker = null;
		// All three commands must succeed. If command 2 fails and 1 and 3 succeed, ret is 2, no
		// marker is made and mxMain returns 1. The copies that did succeed stay in place.
		if (3 == ret) {
			marker = createMarker(context);
		}

		return null != marker ? 0 : 1;

	}

}
