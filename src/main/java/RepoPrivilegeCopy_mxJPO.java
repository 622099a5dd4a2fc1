/*
 * Moves a privilege value from an old attribute to a new attribute on every business object, and
 * then on every relationship, that carries a given interface and whose old value differs from a
 * default. mxMain parses options into the instance fields. run then repeatedly fetches a batch of
 * at most bufSize matches, writes each match's old value into the new attribute while resetting
 * the old one to the default, commits, and queries again. Resetting the old attribute is what
 * drops an item from the next query, so each loop ends when a query comes back empty.
 */
import com.matrixone.plmql.DataMigrationUtils;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class RepoPrivilegeCopy_mxJPO
{
	// default parameter values
	private int bufSize 				   = 1024;			// reading buffer size
	private String interfaceName 		   = "repoprivilegeitf"; // interface on which copy is done to new value
	private String oldAttribute 		   = "repoprivilege"; // old attribute
	private String newAttribute 		   = "VPLMsys/RepoPrivilege"; // new attribute
	/**
	 * Must stay in step with oldAttribute; scanArgs rebuilds it whenever -oldAttribute is given,
	 * because both queries select and filter on this form.
	 */
	private String oldAttribute_ATT 	   = "attribute[repoprivilege]"; // old attribute (with 'attribute[...]')
	/**
	 * Used twice: the where clause skips items whose old attribute equals it, and run writes it
	 * into the old attribute after copying, so this one value both marks an item as done and ends
	 * the loops.
	 */
	private String newAttributeDefaultValue= "0";			// new attribute default value
	private boolean verbose				   = false;

	/**
	 * One pending copy: the id of a business object or relationship and the old attribute value
	 * read for it. As an inner class it reads the outer verbose flag when built.
	 */
	class ToUpdate {
		String id;
		String val;
		ToUpdate(String ID, String VAL) {
			id = ID;
			val = VAL;
			if(verbose) System.out.println("found "+ID + ", " + VAL);
		}
	}

	/**
	 * The arguments are ignored here; options are read in mxMain.
	 */
	public RepoPrivilegeCopy_mxJPO (Context context, String[] args) {
	}
	
	/**
	 * Reads the next batch in its own transaction, committed before any writes start. The iterator
	 * page size is bufSize capped to fit a short, and the loop stops after bufSize items, so with
	 * the default 1024 a call returns at most 1024 entries; later matches are picked up by the
	 * next call from run.
	 */
	private List<ToUpdate> getBOData(Context context, String vaultPattern) throws Exception {
		List<ToUpdate> obj_IDs = new ArrayList<ToUpdate>();
		context.start(false);
		Query q = new Query();
		// With the defaults the clause reads interface=='repoprivilegeitf' AND
		// attribute[repoprivilege]!=0.
		String whereExpression = "interface=='" + interfaceName + "' AND "+oldAttribute_ATT+"!="+newAttributeDefaultValue; 
		q.setWhereExpression(whereExpression); // value of old attribute different from default value
		q.setBusinessObjectType("*");
		q.setBusinessObjectName("*");
		q.setVaultPattern(vaultPattern);

		StringList selectables = new StringList();
		selectables.add("id");
		selectables.add(oldAttribute_ATT);

		QueryIterator iter = q.getIterator(context, selectables, (short)Math.min(bufSize, Short.MAX_VALUE));
		int i = 0;
		while(iter.hasNext()) {
			BusinessObjectWithSelect businessObjectWithSelect = iter.next();
			String id = businessObjectWithSelect.getSelectData("id");
			String val = businessObjectWithSelect.getSelectData(oldAttribute_ATT);
			obj_IDs.add(new ToUpdate(id,val));
			i++;
			if(i >= bufSize)
				break;
		}

		iter.close();
		context.commit();

		return obj_IDs;
	}
	
	/**
	 * Same batching as getBOData, but over relationships of any type; a relationship query takes
	 * only a type pattern, no name pattern.
	 */
	private List<ToUpdate> getROData(Context context, String vaultPattern) throws Exception {
		List<ToUpdate> obj_IDs = new ArrayList<ToUpdate>();
		context.start(false);
		RelationshipQuery q = new RelationshipQuery();
		String whereExpression = "interface=='" + interfaceName + "' AND "+oldAttribute_ATT+"!="+newAttributeDefaultValue; 
		q.setWhereExpression(whereExpression); // value of old attribute different from default value
		q.setRelationshipType("*");
		q.setVaultPattern(vaultPattern);

		StringList selectables = new StringList();
		selectables.add("id");
		selectables.add(oldAttribute_ATT);

		RelationshipQueryIterator iter = q.getIterator(context, selectables, (short)Math.min(bufSize, Short.MAX_VALUE));
		int i = 0;
		while(iter.hasNext()) {
			RelationshipWithSelect relationshipWithSelect = iter.next();
			String id = relationshipWithSelect.getSelectData("id");
			String val = relationshipWithSelect.getSelectData(oldAttribute_ATT);
			obj_IDs.add(new ToUpdate(id,val));
			i++;
			if(i >= bufSize)
				break;
		}

		iter.close();
		context.commit();

		return obj_IDs;
	}
	/**
	 * Each pass re-queries rather than continuing an iterator, relying on updated items no longer
	 * matching the where clause. With bufSize 1024 and 2500 matching objects, the passes handle
	 * 1024, 1024 and 452 items, then an empty query ends the loop.
	 */
	private void run(Context context) throws Exception {
		String vp = DataMigrationUtils.getDefaultVaultPattern(context);
		// loop on business objects
		List<ToUpdate> bos = getBOData(context, vp);
		int totUpdatedBO = 0;
		while (bos.size() > 0) {
			context.start(true);
			for(ToUpdate obj : bos) {
				if(verbose) System.out.println("update bo" + obj.id + ", " + obj.val);
				BusinessObject bo = new BusinessObject(obj.id);
				AttributeList attrlist = new AttributeList();
				// Both attributes are set in one call: the old one goes to the default, which
				// drops the item from the next getBOData result, and the new one receives the
				// value read earlier.
				attrlist.addElement(new Attribute(new AttributeType(oldAttribute), newAttributeDefaultValue));
				attrlist.addElement(new Attribute(new AttributeType(newAttribute), obj.val));
				bo.setAttributeValues(context, attrlist);
				bo.update(context);
				totUpdatedBO++;
			}
			context.commit();
			// Queried only after commit, so the reset old values are what the next query sees.
			bos = getBOData(context, vp);
		}
		System.out.println(">> UPDATED BUSINESSOBJECTS: " + totUpdatedBO);
		
		// loop on relationships
		List<ToUpdate> ros = getROData(context, vp);
		int totUpdatedRO = 0;
		while (ros.size() > 0) {
			context.start(true);
			for(ToUpdate obj : ros) {
				if(verbose) System.out.println("update connection" + obj.id + ", " + obj.val);
				Relationship ro = new Relationship(obj.id);
				AttributeList attrlist = new AttributeList();
				attrlist.addElement(new Attribute(new AttributeType(oldAttribute), newAttributeDefaultValue));
				attrlist.addElement(new Attribute(new AttributeType(newAttribute), obj.val));
				ro.setAttributeValues(context, attrlist);
				ro.update(context);
				totUpdatedRO++;
			}
			context.commit();
			ros = getROData(context, vp);
		}
		System.out.println(">> UPDATED CONNECTIONS: " + totUpdatedRO);

	}

	/**
	 * Returns false only for -h or -help, which makes mxMain skip the migration. Options are
	 * applied in order, so a later duplicate overrides an earlier one. An option lacking its
	 * value, or any unknown word, throws with the syntax text, and a non-numeric -bufferSize makes
	 * Integer.parseInt throw.
	 */
	private boolean scanArgs(String[] args) throws Exception {
		boolean r = true;
		boolean hasParams = false;
		for (int i = 0; i < args.length; i++) {
			if ("-verbose".equals(args[i])) {
				verbose = true;
			} else if ("-help".equals(args[i]) || "-h".equals(args[i])) {
				System.out.println("Syntax: RepoPrivilegeCopy [-verbose] [-h|-help] [-bufferSize BUFFERSIZE] [-interface INTERFACE] [-oldAttribute OLDATTRIBUTE] [-newAttribute NEWATTRIBUTE] [-newAttributeDefaultValue NEWATTRIBUTEDEFAULTVALUE]");
				r = false;
			} else if ("-bufferSize".equals(args[i]) && i + 1 < args.length) {
				bufSize = Integer.parseInt(args[++i]);
			} else if ("-interface".equals(args[i]) && i + 1 < args.length) {
				interfaceName = args[++i];
				hasParams = true;
			} else if ("-oldAttribute".equals(args[i]) && i + 1 < args.length) {
				oldAttribute = args[++i];
				oldAttribute_ATT = "attribute[" + oldAttribute + "]";
				hasParams = true;
			} else if ("-newAttribute".equals(args[i]) && i + 1 < args.length) {
				newAttribute = args[++i];
				hasParams = true;
			} else if ("-newAttributeDefaultValue".equals(args[i]) && i + 1 < args.length) {
				newAttributeDefaultValue = args[++i];
				hasParams = true;
			} else
				throw new Exception("Invalid argument \"" + args[i] + "\"; syntax is " + //
						"Syntax: RepoPrivilegeCopy [-verbose] [-h|-help] [-bufferSize BUFFERSIZE] [-interface INTERFACE] [-oldAttribute OLDATTRIBUTE] [-newAttribute NEWATTRIBUTE] [-newAttributeDefaultValue NEWATTRIBUTEDEFAULTVALUE]");
		}
		// show arguments
		if(verbose && hasParams) {
			// Printed only with -verbose and at least one option other than -bufferSize, because
			// -bufferSize does not set hasParams.
			System.out.println("Migration paramters:");
			System.out.println("  buffer size = "+bufSize);
			System.out.println("  interface = "+interfaceName);
			System.out.println("  old attribute = "+oldAttribute);
			System.out.println("  new attribute = "+newAttribute);
			System.out.println("  new attribute default value = "+newAttributeDefaultValue);
			}
		return r;
	}
	
	
	// MAIN
	public int mxMain(Context context, String[] args) throws Exception {
		// Returns 0 whether or not the migration ran; a failure in run is printed to standard
		// error and then rethrown to the caller.
		if(scanArgs(args)) {
			try {
				run(context);
			}
			catch(Exception ex) {
				ex.printStackTrace(System.err);
				throw ex;
			}
		}
		return 0;
	}
	
}
