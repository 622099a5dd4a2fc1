/*
 * Tests four administration migration programs. Each test builds a small JSON database through
 * Kernel, runs the program with an exec prog MQL command, and checks the captured output or the
 * database that Kernel.saved() writes back. Each test starts from a fresh Kernel in the JUnit
 * temporary directory, so state carries over only between calls on the same Kernel. That is how
 * the tests check that a second run is refused or skipped once its marker exists.
 * Kernel.markerStatus reads a marker's status and yields null when no business object of that name
 * is present.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DataMigrationDWSatt(2), VPLMInterfaceMig, PathVaultMigration and PLMEntityAttrMigUtil. */
class AdminJobsTest {
    /**
     * Prefixes of the attribute names the DWS migrations read and write: TABLE names sit on the
     * workspace objects and ENTRY names on the connection between them.
     */
    private static final String TABLE = "VPLMatt/WorkspaceMappingTable/";
    private static final String ENTRY = "VPLMatt/WorkspaceMappingEntry/";

    /**
     * JUnit gives each test a new directory, and Kernel writes database.json into it, so no test
     * sees another test's database.
     */
    @TempDir
    Path dir;

    /**
     * Builds two workspace objects and one connection from w1 to w2. w1 carries both TABLE
     * physical-id values, while w2 has only an unrelated attribute and so has nothing to copy. The
     * argument is spliced into the admin attribute map, which lets each test choose which
     * attribute definitions exist.
     */
    private static String workspaces(String attributes) {
        return "{'businessobjects': ["
                + "{'id': 'w1', 'type': 'T', 'name': 'w1', 'revision': 'A', 'vault': 'vplm',"
                + " 'attribute': {'" + TABLE + "WPHYSICALID': 'W1', '" + TABLE + "P_WPHYSICALID': 'PW1'}},"
                + "{'id': 'w2', 'type': 'T', 'name': 'w2', 'revision': 'A', 'vault': 'vplm', 'attribute': {'Other': 'O'}}],"
                + " 'connections': [{'id': 'e1', 'type': 'R', 'from': 'w1', 'to': 'w2',"
                + " 'attribute': {'" + ENTRY + "PHYSICALID': 'E1', '" + ENTRY + "P_PHYSICALID': 'PE1'}}],"
                + " 'admin': {'attribute': {" + attributes + "}}}";
    }

    @Test
    void dataMigrationDWSattCopiesTheThreeAttributesOnceWithItsMarker() throws Exception {
        // Declares all six attributes the program needs: the PHYSICALID ones hold the source
        // values and the MAJORID ones receive them.
        String json = workspaces("'" + TABLE + "WPHYSICALID': {}, '" + TABLE + "WMAJORID': {},"
                + "'" + ENTRY + "PHYSICALID': {}, '" + ENTRY + "MAJORID': {}, '" + ENTRY + "P_PHYSICALID': {},"
                + "'" + ENTRY + "P_MAJORID': {}");
        Kernel kernel = new Kernel(dir, json);
        // Kernel.mql returns printed output followed by the result, so "0" means the program
        // printed nothing and succeeded.
        assertEquals("0", kernel.mql("exec prog DataMigrationDWSatt"));
        JsonObject database = kernel.saved();
        JsonObject w1 = database.getJsonArray("businessobjects").getJsonObject(0).getJsonObject("attribute");
        JsonObject e1 = database.getJsonArray("connections").getJsonObject(0).getJsonObject("attribute");
        // Each physical id lands in its matching MAJORID attribute: W1 on w1, and E1 and PE1 on
        // the connection e1.
        assertEquals("W1", w1.getString(TABLE + "WMAJORID"));
        assertEquals(List.of("E1", "PE1"), List.of(e1.getString(ENTRY + "MAJORID"), e1.getString(ENTRY + "P_MAJORID")));
        // w2 has no WPHYSICALID value, so no WMAJORID is added to it.
        assertFalse(database.getJsonArray("businessobjects").getJsonObject(1).getJsonObject("attribute").containsKey(TABLE + "WMAJORID"));
        assertEquals("FINISHED", Kernel.markerStatus(database, "ENOVIADWSDataMigration2"));
        // On the same Kernel the marker is found, so the second run only prints a notice and still
        // ends with result 0.
        assertEquals("ENOVIADWSDataMigration2 migration already executed\n0", kernel.mql("exec prog DataMigrationDWSatt"));

        // A fresh database that already holds a VPLMDataMigration object with the marker's type,
        // name, revision and vault makes the program fail with "already exists".
        kernel = new Kernel(dir, json.replace("'businessobjects': [", "'businessobjects': [{'type': 'VPLMDataMigration',"
                + " 'name': 'ENOVIADWSDataMigration2', 'revision': '---', 'vault': 'archive'}, "));
        assertTrue(kernel.mql("exec prog DataMigrationDWSatt").endsWith("already exists"));
        // After that failure the session must not be left inside a transaction.
        assertFalse(kernel.context.isTransactionActive());
    }

    @Test
    void dataMigrationDWSatt2ReportsAMissingAttributeAndMakesNoMarker() throws Exception {
        // Only P_WPHYSICALID is declared, so the target P_WMAJORID is missing; the output ends
        // with the message and result 1.
        Kernel kernel = new Kernel(dir, workspaces("'" + TABLE + "P_WPHYSICALID': {}"));
        assertTrue(kernel.mql("exec prog DataMigrationDWSatt2").endsWith("attribute " + TABLE
                + "P_WMAJORID does not exist\n1"));
        // A run that stops on a missing attribute creates no marker, so markerStatus gives null.
        assertEquals(null, Kernel.markerStatus(kernel.saved(), "ENOVIADWSDataMigration3"));
        // $1 is bound to the first extra argument; declaring the attribute on the same session
        // lets the next run succeed.
        kernel.mql("add attribute $1 type string", TABLE + "P_WMAJORID");
        assertEquals("0", kernel.mql("exec prog DataMigrationDWSatt2"));
        JsonObject database = kernel.saved();
        // DWSatt2 copies w1's P_WPHYSICALID value, PW1, into P_WMAJORID and records its own marker
        // name, different from the first program's.
        assertEquals("PW1", database.getJsonArray("businessobjects").getJsonObject(0).getJsonObject("attribute")
                .getString(TABLE + "P_WMAJORID"));
        assertEquals("FINISHED", Kernel.markerStatus(database, "ENOVIADWSDataMigration3"));
    }

    /**
     * Template with two placeholders: CONNECTION becomes zero or one connection, and RELATIONSHIP
     * becomes one extra relationship entry. Interfaces B, A and PLMInstance form a derivation
     * chain, SIMItfSimuSpecRepInstance is a second child of the root, and Kept stands outside the
     * hierarchy.
     */
    private static final String INTERFACES = "{'connections': [CONNECTION], 'admin': {"
            + "'interface': {'VPLMitf/PLMInstance': {}, 'VPLMitf/A': {'derived': 'VPLMitf/PLMInstance'},"
            + " 'VPLMitf/B': {'derived': 'VPLMitf/A'}, 'VPLMitf/SIMItfSimuSpecRepInstance': {'derived': 'VPLMitf/PLMInstance'},"
            + " 'Kept': {}},"
            + "'relationship': {'VPLMrel/PLMInstance': {}, 'VPLMrel/A': {'derived': 'VPLMrel/PLMInstance'}, RELATIONSHIP}}}";

    @Test
    void vplmInterfaceMigDeletesTheHierarchyAfterItsChecks() throws Exception {
        // With no connection and a VPLMrel/B matching interface VPLMitf/B, both checks pass.
        Kernel kernel = new Kernel(dir, INTERFACES.replace("CONNECTION", "").replace("RELATIONSHIP", "'VPLMrel/B': {'derived': 'VPLMrel/A'}"));
        // Deletion goes from the most derived interface upwards: B, then A, then the other child,
        // then the root. Kept is left alone.
        assertEquals("Cleaned interfaces:\ndelete interface VPLMitf/B\ndelete interface VPLMitf/A\n"
                + "delete interface VPLMitf/SIMItfSimuSpecRepInstance\ndelete interface VPLMitf/PLMInstance\n0",
                kernel.mql("exec prog VPLMInterfaceMig"));
        assertEquals("Kept", kernel.mql("list interface *"));
        // A second run finds nothing left under the hierarchy and reports that with result 0.
        assertEquals("No interface to clean\n0", kernel.mql("exec prog VPLMInterfaceMig"));

        // Swapping VPLMrel/B for an unrelated relationship makes Check2 fail for interface B, and
        // nothing further runs.
        kernel = new Kernel(dir, INTERFACES.replace("CONNECTION", "").replace("RELATIONSHIP", "'Other': {}"));
        assertEquals("Error: java.lang.Exception: Check2: Issue with interface \"VPLMitf/B\" : associated relationship"
                + " \"VPLMrel/B\" is missing", kernel.mql("exec prog VPLMInterfaceMig"));
        // substring(1) drops the template's opening brace so it can follow the businessobjects
        // entry. Connection c1 of the deprecated relationship type makes Check1 fail, and the root
        // interface is still listed afterwards, so nothing was deleted.
        kernel = new Kernel(dir, "{'businessobjects': [{'id': 'b', 'type': 'T', 'name': 'b', 'revision': 'A'}],"
                + INTERFACES.substring(1).replace("CONNECTION", "{'id': 'c1', 'type': 'VPLMrel/PLMInstance', 'from': 'b', 'to': 'b'}")
                        .replace("RELATIONSHIP", "'VPLMrel/B': {'derived': 'VPLMrel/A'}"));
        assertTrue(kernel.mql("exec prog VPLMInterfaceMig")
                .startsWith("Error: java.lang.Exception: Check1: Database contains deprecated PLMInstances : \nVPLMrel/PLMInstance c1"));
        assertTrue(kernel.mql("list interface *").contains("VPLMitf/PLMInstance"));
    }

    /**
     * The vaults cover each space combination: none, tablespace only, indexspace only, both, one
     * already given a path vault name, and one never passed to the program. Each test replaces
     * CLOUD with the multi-tenant flag value it needs.
     */
    private static final String VAULTS = "{'environment': {'MX_IS_MULTI_TENANT_SYSTEM': 'CLOUD'}, 'trace': ['VERBOSE'],"
            + " 'admin': {'vault': {'vplm': {'tablespace': '', 'indexspace': ''}, 'ts': {'tablespace': 'T1', 'indexspace': ''},"
            + " 'is': {'tablespace': '', 'indexspace': 'I1'}, 'both': {'tablespace': 'T2', 'indexspace': 'I2'},"
            + " 'done': {'tablespace': '', 'indexspace': '', 'pathvault.name': 'PathVault_done'},"
            + " 'untouched': {'tablespace': '', 'indexspace': ''}}}}";

    @Test
    void pathVaultMigrationPutsEachVaultInPathvaultModeOnce() throws Exception {
        Kernel kernel = new Kernel(dir, VAULTS.replace("CLOUD", "false"));
        // M1 is the marker name and the rest are the vaults to migrate; untouched is left out on
        // purpose.
        String output = kernel.mql("exec prog PathVaultMigration M1 vplm ts is both done");
        // Only spaces that are set appear in the mod vault order: ts gets just a tablespace
        // clause, while both gets tablespace and indexspace clauses.
        assertTrue(output.contains(" run: mod vault ts pathvault pathvaulttablespace T1\n"), output);
        assertTrue(output.contains(" run: mod vault both pathvault pathvaulttablespace T2 pathvaultindexspace I2\n"), output);
        // done already has the expected name PathVault_done, so it is skipped rather than treated
        // as a failure.
        assertTrue(output.contains("*** vault done already in pathvault mode -> skipping") && output.endsWith("0"), output);
        // Each migrated vault is named PathVault_ plus its own name and carries over its spaces;
        // untouched gets no path vault.
        assertEquals("vplm|PathVault_vplm\nts|PathVault_ts|T1\nis|PathVault_is|I1\nboth|PathVault_both|T2|I2\n"
                + "done|PathVault_done\nuntouched",
                kernel.mql("list vault * select name pathvault.name pathvault.tablespace pathvault.indexspace dump |"));
        // The trace setting read after the run is still VERBOSE.
        assertEquals("trace type = VERBOSE", kernel.mql("print trace"));
        assertEquals("FINISHED", Kernel.markerStatus(kernel.saved(), "M1"));
        // Reusing marker M1 stops the program, even though the named vault was never migrated.
        assertTrue(kernel.mql("exec prog PathVaultMigration M1 untouched").contains("Marker M1 already in DB"));

        // With the multi-tenant flag TRUE nothing is migrated, yet the marker is still recorded as
        // FINISHED.
        kernel = new Kernel(dir, VAULTS.replace("CLOUD", "TRUE"));
        assertTrue(kernel.mql("exec prog PathVaultMigration M2 vplm").contains("Cloud environment -> nothing to migrate"));
        assertEquals("vplm", kernel.mql("list vault vplm select name pathvault.name dump"));
        assertEquals("FINISHED", Kernel.markerStatus(kernel.saved(), "M2"));
    }

    @Test
    void pathVaultMigrationStopsOnAnUnfinishedEarlierMigration() throws Exception {
        // Naming done's path vault PathVault_old rather than PathVault_done makes it look like an
        // earlier attempt that never completed.
        Kernel kernel = new Kernel(dir, VAULTS.replace("CLOUD", "false").replace("'PathVault_done'", "'PathVault_old'"));
        PrintedErrors errors = new PrintedErrors();
        // The output ends with the unexpected name and result 1, the explanation goes to the error
        // text collected by PrintedErrors, and the marker stays ON_GOING.
        assertTrue(kernel.mql("exec prog PathVaultMigration M1 done").endsWith("done's pathvault name is 'PathVault_old'\n1"));
        assertTrue(errors.close().contains("has already been previously attempted and did not complete successfully"));
        assertEquals("ON_GOING", Kernel.markerStatus(kernel.saved(), "M1"));
    }

    /**
     * Keys on type T or relationship R in both states. enabledOnType and enabledOnRelationship are
     * enabled and use VPLMatt/PLMEntity attributes; mxTNR uses one too, plain uses none, and the
     * two disabled keys start FALSE.
     */
    private static final String UNIQUE_KEYS = "{'admin': {'uniquekey': {"
            + "'mxTNR': {'enabled': 'TRUE', 'type': 'T', 'attribute': ['VPLMatt/PLMEntity/V_Name']},"
            + "'enabledOnType': {'enabled': 'TRUE', 'type': 'T', 'attribute': ['VPLMatt/PLMEntity/V_Name', 'Other']},"
            + "'disabledOnRelationship': {'enabled': 'FALSE', 'relationship': 'R', 'attribute': ['VPLMatt/PLMEntity/V_Id']},"
            + "'enabledOnRelationship': {'enabled': 'TRUE', 'relationship': 'R',"
            + " 'attribute': ['VPLMatt/PLMEntity/V_A', 'VPLMatt/PLMEntity/V_B']},"
            + "'disabledOnType': {'enabled': 'FALSE', 'type': 'T', 'attribute': ['VPLMatt/PLMEntity/V_Name']},"
            + "'plain': {'enabled': 'TRUE', 'type': 'T', 'attribute': ['Plain']}}}}";

    @Test
    void plmEntityAttrMigUtilDeactivatesThenReactivatesTheUniqueKeysOnPlmEntityAttributes() throws Exception {
        Kernel kernel = new Kernel(dir, UNIQUE_KEYS);
        // Only enabledOnType and enabledOnRelationship are disabled; mxTNR and plain stay enabled.
        assertEquals(">> disable uniquekey \"enabledOnType\"\n>> disable uniquekey \"enabledOnRelationship\"\n0",
                kernel.mql("exec prog PLMEntityAttrMigUtil -deactivateuk"));
        String select = "list uniquekey * select name enabled attribute dump |";
        assertEquals("mxTNR|TRUE|VPLMatt/PLMEntity/V_Name\nenabledOnType|FALSE|VPLMatt/PLMEntity/V_Name|Other\n"
                + "disabledOnRelationship|FALSE|VPLMatt/PLMEntity/V_Id\n"
                + "enabledOnRelationship|FALSE|VPLMatt/PLMEntity/V_A|VPLMatt/PLMEntity/V_B\n"
                + "disabledOnType|FALSE|VPLMatt/PLMEntity/V_Name\nplain|TRUE|Plain", kernel.mql(select));
        // One UKDeactivationLog program is created per key recorded. These are the two disabled
        // keys plus disabledOnRelationship, even though it was already off; disabledOnType gets
        // none.
        assertEquals("UKDeactivationLogenabledOnType\nUKDeactivationLogdisabledOnRelationship\n"
                + "UKDeactivationLogenabledOnRelationship", kernel.mql("list program"));

        assertTrue(kernel.mql("exec prog PLMEntityAttrMigUtil -reactivateuk").endsWith(">> enable uniquekey \"enabledOnRelationship\"\n0"));
        // Keys on relationship R now use VPLMatt/PLMInstance attributes, keys on type T keep
        // PLMEntity, and every key is back in its state from before deactivation.
        assertEquals("mxTNR|TRUE|VPLMatt/PLMEntity/V_Name\nenabledOnType|TRUE|VPLMatt/PLMEntity/V_Name|Other\n"
                + "disabledOnRelationship|FALSE|VPLMatt/PLMInstance/V_Id\n"
                + "enabledOnRelationship|TRUE|VPLMatt/PLMInstance/V_A|VPLMatt/PLMInstance/V_B\n"
                + "disabledOnType|FALSE|VPLMatt/PLMEntity/V_Name\nplain|TRUE|Plain", kernel.mql(select));
        // Reactivation removes the log programs, so list program prints nothing.
        assertEquals("", kernel.mql("list program"));
        // The two options cannot be combined; the second one is named as invalid. An unknown
        // option is refused as invalid arguments.
        assertTrue(kernel.mql("exec prog PLMEntityAttrMigUtil -deactivateuk -reactivateuk").startsWith(
                "Error: java.lang.Exception: Invalid argument \"-reactivateuk\"; syntax is Syntax: PLMEntityAttrMigUtil"));
        assertTrue(kernel.mql("exec prog PLMEntityAttrMigUtil -v").startsWith("Error: java.lang.Exception: Invalid arguments"));
    }
}
