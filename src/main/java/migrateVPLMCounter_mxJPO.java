/*
 * Copies every VPLMCounter business object of revision "---" in the vplm vault into a row of the
 * autoname flat table. Each row stores the counter object's name in the type column, "irpc" as
 * metatype and the object's VPLMsys/AutoNamingValue as counterValue. All work runs in one update
 * transaction with history off: a VPLMDataMigration VPLMCounterToFlattable marker is created with
 * status STARTED, the rows are written, and then the marker is set to FINISHED. Any failure is
 * printed, the transaction is aborted and the exception is rethrown.
 */
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.FlatTableRow;
import matrix.db.FlatTableRowParams;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.TransactionParameters;
import matrix.util.StringList;

public final class migrateVPLMCounter_mxJPO
 {
	private static final String AUTONAME_FLATTABLETYPE = "autoname";
	private static final String AUTONAME_ROWUUID_ATTR = "rowuuid";
	private static final String AUTONAME_COUNTERVALUE_ATTR = "counterValue";
	private static final String AUTONAME_COUNTERVALUE_SELECTABLE = "column[" + AUTONAME_COUNTERVALUE_ATTR + "]";
	private static final String AUTONAME_TYPE_ATTR = "type";
	private static final String AUTONAME_TYPE_SELECTABLE = "column[" + AUTONAME_TYPE_ATTR + "]";
	private static final String AUTONAME_METATYPE_ATTR = "metatype";
	private static final String AUTONAME_METATYPE_SELECTABLE = "column[" + AUTONAME_METATYPE_ATTR + "]";

	private static final String VAULT = "vplm";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_COUNTER = "VPLMsys/AutoNamingValue";
	private static final String ATTRIBUTE_COUNTER_SELECTABLE = "attribute[" + ATTRIBUTE_COUNTER + "]";
	private static final String COUNTER_BO_TYPE = "VPLMCounter";
	private static final String COUNTER_BO_REVISION = "---";

	private static final String metatype = "irpc";

	/**
	 * Progress goes to this stream; the nested catches write their messages to System.out
	 * directly.
	 */
	private PrintStream ps = System.out;

	public int mxMain(Context ctx, String[] args) throws Exception
	{
		try (final TransactionParameters.SelfClosingTransaction tr = TransactionParameters.getParams().update()
				.setHistoryOff().start(ctx))
		{
			ps.println("\nStart Time :" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			final Instant sinceStart = Instant.now();

			/* Add VPLMDataMigration VPLMCounterToFlattable */
			try
			{
				// The $n placeholders are filled in order from the array, so the command creates
				// the marker with revision "---", policy VPLMDataMigration_Policy, vault vplm and
				// MigrationStatus STARTED.
				new MQLCommand().executeCommand(ctx, true, true,
						"add bus $1 $2 $3 policy $4 vault $5 $6 '$7' ;",
						new String[] { "VPLMDataMigration", "VPLMCounterToFlattable", COUNTER_BO_REVISION,
								"VPLMDataMigration_Policy", VAULT, "VPLMsys/MigrationStatus", "STARTED" });
			}
			catch (final Exception e)
			{
				System.out.println("Unable to create VPLMDataMigration VPLMCounterToFlattable object");
				throw e;
			}

			// Results are fetched 32 at a time, each carrying the object's name and counter value;
			// try-with-resources closes the iterator.
			try (final QueryIterator iterator = QueryParams.getParams().setVaultPattern(VAULT)
					.setTypePattern(COUNTER_BO_TYPE).setRevisionPattern(COUNTER_BO_REVISION).setPageSize(32)
					.setSelectStatements(new String[] { ATTRIBUTE_NAME, ATTRIBUTE_COUNTER_SELECTABLE }).exec(ctx))
			{
				/* Add each counter selected to the Flattable autoname */
				while (iterator.hasNext())
				{
					BusinessObjectWithSelect current = iterator.next();
					final String nextCounter = current.getSelectData(ATTRIBUTE_COUNTER_SELECTABLE);
					final String type = current.getSelectData(ATTRIBUTE_NAME);

					// Creates one MASTERKIND row per counter, with the counter value copied as the
					// string read from the attribute; rowuuid is the only entry in the list passed
					// to create.
					FlatTableRowParams.getParams().setFlatTableTypeName(AUTONAME_FLATTABLETYPE)
							.setTableKind(FlatTableRow.TableKind.MASTERKIND).addColumn(AUTONAME_TYPE_ATTR, type)
							.addColumn(AUTONAME_METATYPE_ATTR, metatype)
							.addColumn(AUTONAME_COUNTERVALUE_ATTR, nextCounter)
							.create(ctx, StringList.create(new String[] { AUTONAME_ROWUUID_ATTR }));
				}
			}
			catch (final Exception e)
			{
				System.out.println("Unable to migrate VPLMCounters To Flattable ");
				throw e;
			}
			/* modify VPLMCounterToFlattable */
			try
			{
				// Reached only after every row has been created; the same placeholder scheme sets
				// the marker's status to FINISHED.
				new MQLCommand().executeCommand(ctx, true, true,
						"mod bus $1 $2 $3 $4 '$5' ;", new String[] { "VPLMDataMigration", "VPLMCounterToFlattable",
								COUNTER_BO_REVISION, "VPLMsys/MigrationStatus", "FINISHED" });
			}
			catch (final Exception e)
			{
				System.out.println("Unable to modify VPLMDataMigration VPLMCounterToFlattable object");
				throw e;
			}

			Instant sinceEnd = Instant.now();
			ps.println("\nEnd Time :" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			ps.println("migrateVPLMCounter ended in " + Duration.between(sinceStart, sinceEnd));
		}
		catch (final Exception ex)
		{
			// Catches failures from all three steps, which each print their own message and
			// rethrow; 0 is returned only when every step has succeeded.
			ex.printStackTrace(ps);
			ctx.abort();
			throw ex;
		}
		return 0;
	}

}
