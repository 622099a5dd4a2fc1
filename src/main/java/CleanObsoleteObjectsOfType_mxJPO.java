/*
 * Writes an MQL script that deletes the business objects of the type named in the first argument;
 * the code prints each delete line and does not run it. mxMain picks the output stream, opens a
 * transaction for the read, and hands the stream and select list to clean. clean walks a query
 * iterator and prints one comment line and one delete line per object, grouped into transactions
 * of 500. Output goes to standard output unless a second argument names a file.
 */
import java.io.FileOutputStream;
import java.io.PrintStream;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

public final class CleanObsoleteObjectsOfType_mxJPO{
	
	/**
	 * Argument positions: the type is required at 0, and an output path at 1 is optional.
	 */
	private static int PARAM_OUTPUT_FILE = 1;
	private static int PARAM_TYPE        = 0;
	private static final int BATCH_SIZE = 500;
	
	/**
	 * The main method.
	 * @param context	context object for db access 
	 * @param argv		array of parameters
	 * @throws Exception if the operation fails
	 */ 
	public static void mxMain (Context context, String[] argv) throws Exception {
		PrintStream ps = System.out;
		try {
			// Output goes to a file only when at least two arguments are given. With no arguments,
			// argv[PARAM_TYPE] throws and the catch below reports it.
			if (argv.length > PARAM_OUTPUT_FILE) {
				System.out.println("\nPrint to file "+argv[PARAM_OUTPUT_FILE]);
				ps = new PrintStream(new FileOutputStream(argv[PARAM_OUTPUT_FILE]));
			}
			
			// clean reads these four values for each object. physicalid is the key in each delete
			// line, and the other three only label the comment line.
			StringList busSelects = new StringList();
			busSelects.add("type");
			busSelects.add("name");
			busSelects.add("revision");
			busSelects.add("physicalid");

			context.start(false);
			
			String type = argv[PARAM_TYPE];

			ps.print("# Cleaning "+type+" ...\n");
			ps.flush();

			clean(context, ps, type, busSelects);
			
			ps.print("# Cleaning "+type+" DONE ...\n");
			
			context.commit();
		    
			// Only a file stream is closed, so standard output stays open.
			if (ps != System.out) {
				ps.close();
			}
			
		} catch (Exception ex) {
			// On failure the message is written into the script output itself and the file is
			// closed. The exception is not rethrown, so mxMain returns normally.
			ps.print(ex.getMessage());

			ps.print("\n\n");
			ps.flush();
			if (ps != System.out) {
				ps.close();
			}
			context.abort();
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * itemCount counts the delete lines in the current transaction block and goes back to 0 each
	 * time it reaches BATCH_SIZE.
	 */
	public static void clean (Context context, PrintStream ps, String type, StringList busSelects) throws Exception {

		QueryIterator obsoleteObjectIter = null;

		int itemCount = 0;

		try {
			
			Query query = new Query();
			query.setBusinessObjectType(type);

		    ps.print("start transaction;\n\n");
			ps.flush();
			
			obsoleteObjectIter = query.getIterator(context, busSelects, (short) 20);
			while (obsoleteObjectIter.hasNext()) {
				BusinessObjectWithSelect item = obsoleteObjectIter.next();

				String itemType = 	    item.getSelectData ("type");
				String itemName =			item.getSelectData ("name");
				String itemRevision =	 	item.getSelectData ("revision");
				String itemPhysicalId =	 	item.getSelectData ("physicalid");
				
				StringBuilder sb = new StringBuilder();
				ps.print("# Removing the Object " + itemType + " " + itemName+ " " + itemRevision + "\n");

				sb.append("delete bus ");
				sb.append(itemPhysicalId);
				sb.append(" ;\n");
				ps.print(sb);

				itemCount += 1;
				// After the 500th object the count resets and a commit is printed. A new start
				// transaction is printed only if more objects follow, so a total of exactly 1000
				// ends on a commit with no empty block.
				if (BATCH_SIZE == itemCount) {
					itemCount = 0;
				    ps.print("commit transaction;\n\n");
				    if (obsoleteObjectIter.hasNext()) {
					    ps.print("start transaction;\n");
				    }
				}
				
				ps.flush();
				
			}
			
		} catch (Exception ex) {
			ps.print(ex.getMessage());

			ps.print("\n\n");
			ps.flush();
			if (obsoleteObjectIter != null) {
				obsoleteObjectIter.close();
			}
			ex.printStackTrace();
			throw ex;
		} finally {
			if (obsoleteObjectIter != null) {
				obsoleteObjectIter.close();
			}
			// This closes the last partial block. With 1203 objects, itemCount ends at 203, so one
			// final commit is printed. At a multiple of 500 it is 0, and the loop has already
			// written that commit.
			if (BATCH_SIZE > itemCount && itemCount > 0) {
			    ps.print("commit transaction;\n");
			    ps.flush();
			}
		}
		
	}

}
