/*
 * Runs three platform jobs through a Kernel built on a temporary directory and a JSON database,
 * then checks their printed output or the CSV files they write. DataMigration and SRMigration are
 * both driven on the same four objects, and their log lines and closing status digit are compared.
 * The change-log tests share the database built by changelog(). One run uses time bounds and one
 * uses the filters that drop records. Each then reads back the detail and master CSV files written
 * under the output prefix.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DataMigration, SRMigration and ChangelogMigrationToFlattable. */
class PlatformJobsTest {
    /**
     * Three objects sit in vault vplm and one in vault other, so a run on the default vault counts
     * 3 while a pattern naming both vaults counts 4.
     */
    private static final String OBJECTS = "{'businessobjects': [{'type': 'T', 'name': 'a', 'revision': 'A', 'vault': 'vplm'},"
            + " {'type': 'T', 'name': 'b', 'revision': 'A', 'vault': 'vplm'}, {'type': 'T', 'name': 'c', 'revision': 'A', 'vault': 'vplm'},"
            + " {'type': 'T', 'name': 'd', 'revision': 'A', 'vault': 'other'}]}";

    /**
     * JUnit gives each test a fresh directory, which the test hands to its Kernel and uses for
     * output files, so tests never see each other's writes.
     */
    @TempDir
    Path dir;

    @Test
    void dataMigrationLogsItsArgumentsAndRunsTheProcessorOrPrintsTheBanner() throws Exception {
        Kernel kernel = new Kernel(dir, OBJECTS);
        // No -vault is given, so the default pattern vplm is used. a and b fill the first batch of
        // 2, c is the last object and closes a batch of 1, and d in vault other is never visited.
        // The first lines echo each argument, and a 0 follows the final log line.
        assertEquals("DataMigration: Arguments number: <4>\n\tDataMigration:   Argument[0] : <-impl>\n"
                + "\tDataMigration:   Argument[1] : <Impl>\n\tDataMigration:   Argument[2] : <-batch>\n"
                + "\tDataMigration:   Argument[3] : <2>\nDataMigration: implementation <Impl> on vaults <vplm>\n"
                + "DataMigration: batch of 2 objects\nDataMigration: batch of 1 objects\nDataMigration: 3 objects migrated\n0",
                kernel.mql("exec prog DataMigration -impl Impl -batch 2"));
        // The pattern other,vplm reaches all four objects, and with the default batch size of 1024
        // they land in one batch.
        assertTrue(kernel.mql("exec prog DataMigration -impl Impl -vault other,vplm").contains("4 objects migrated\n0"));
        // Each line must fail argument checking: the first lacks -impl, -h and -x are not accepted
        // flags, and a lone -impl has no value after it. All four print the failure banner and end
        // with 2 instead of 0.
        for (String args : List.of("-vault vplm", "-impl Impl -h", "-impl Impl -x 1", "-impl")) {
            String output = kernel.mql("exec prog DataMigration " + args);
            assertTrue(output.startsWith("\n\n********************* Data Migration Failed: invalid argument name or value"), args);
            assertTrue(output.endsWith("*****\n2"), args);
        }
    }

    @Test
    void srMigrationRunsTheProcessorWithItsArgumentsOrWritesTheHelp() throws Exception {
        Kernel kernel = new Kernel(dir, OBJECTS);
        // Without -impl, SRMigration prints the missing-argument error followed by help text
        // listing the options, and ends with 2.
        String help = kernel.mql("exec prog SRMigration -vault vplm");
        assertTrue(help.startsWith("\n\tERROR : Missing argument:\n\t\t-impl parameter needed\n\n*****"), help);
        assertTrue(help.contains("\t-batch\t: Size of the batch of objects to treat.") && help.endsWith("2"), help);
        // Six arguments are logged; vault other holds only d, so its batch closes at 1 object,
        // well below the size of 5.
        String output = kernel.mql("exec prog SRMigration -impl SR -vault other -batch 5");
        assertTrue(output.startsWith("DataMigration: Arguments number: <6>\n\tDataMigration:   Argument[0] : <-impl>\n"), output);
        assertTrue(output.endsWith("DataMigration: implementation <SR> on vaults <other>\nDataMigration: batch of 1 objects\n"
                + "DataMigration: 1 objects migrated\n0"), output);
    }

    /**
     * Builds the change-log database: transactions t1, t2 and t3, user facts u1 and u2, and
     * history connections E1 to E4. largeData is appended to u1's UserData so the second test can
     * push that field over a size limit. The admin entry declares VPLMrel/PLMInstance as a
     * relationship, and in the expected rows that type is followed by 2 where PLMReference and
     * Part are followed by 1.
     */
    private static String changelog(String largeData) {
        String thr = "VPLMatt/TransactionHistoryRecord/";
        String ohr = "VPLMatt/ObjectHistoryRecord/";
        String uf = "VPLMatt/UserFact/";
        return "{'businessobjects': ["
                + "{'id': 't2', 'physicalid': 'T2', 'type': 'VPLMtyp/TransactionHistoryRecord', 'name': 't2', 'revision': '1', 'vault': 'vplm',"
                + " 'modified': '12/02/2026 09:00:00 AM', 'modified.generic': 'M2', 'originated.generic': '2026-12-01 08',"
                + " 'attribute': {'" + thr + "CESTAMP': 'CE2', '" + thr + "V_USER': 'bob', '" + thr + "ACTIONTYPE': 'VPLMtyp/Act'}},"
                + "{'id': 't1', 'physicalid': 'T1', 'type': 'VPLMtyp/TransactionHistoryRecord', 'name': 't1', 'revision': '1', 'vault': 'vplm',"
                + " 'modified': '12/01/2026 10:00:00 AM', 'modified.generic': 'M1', 'originated.generic': '2026-12-01 09', 'tenant.oid': '7',"
                + " 'attribute': {'" + thr + "CESTAMP': 'CE1', '" + thr + "ACTIONPHYSICALID': 'AP', '" + thr + "ACTIONTYPE': 'VPLMtyp/Act',"
                + " '" + thr + "V_USER': 'alice', '" + thr + "V_ORG': 'org', '" + thr + "V_PROJECT': 'prj', '" + thr + "COMMENT': 'c, d'}},"
                + "{'id': 't3', 'physicalid': 'T3', 'type': 'VPLMtyp/TransactionHistoryRecord', 'name': 't3', 'revision': '1', 'vault': 'vplm',"
                + " 'modified': '12/09/2026 10:00:00 AM', 'originated.generic': '2026-12-09'},"
                + "{'id': 'u1', 'physicalid': 'U1', 'type': 'VPLMtyp/UserFact', 'name': 'u1', 'revision': '1', 'vault': 'vplm',"
                + " 'modified.generic': 'UM1', 'originated.generic': 'UO1', 'attribute': {'" + uf + "UserFactName': 'CREATE',"
                + " '" + uf + "Order': '1', '" + uf + "Status': '0', '" + uf + "UserData': 'a,b\\nc" + largeData + "'}},"
                + "{'id': 'u2', 'physicalid': 'U2', 'type': 'VPLMtyp/UserFact', 'name': 'u2', 'revision': '1', 'vault': 'vplm',"
                + " 'attribute': {'" + uf + "UserFactName': 'MOVERELATIONPATH', '" + uf + "UserData': ''}}],"
                + " 'connections': ["
                + "{'physicalid': 'E1', 'type': 'VPLMrel/ObjectHistoryRecord', 'from': 't1', 'to': 't1', 'modified.generic': 'EM1',"
                + " 'attribute': {'" + ohr + "TARGETPHYSICALID': 'TP', '" + ohr + "TARGETTYPE': 'VPLMrel/PLMInstance',"
                + " '" + ohr + "OWNERTYPE': 'VPLMtyp/PLMReference', '" + ohr + "DerivedFromTYPE': 'VPLMrel/PLMInstance',"
                + " '" + ohr + "V_DataAsStream': 'Operation=Modify\\nName=x,y\\\\z 東京\\nCompInstanceOf=cp|cl|cm|VPLMrel/PLMInstance'}},"
                + "{'physicalid': 'E2', 'type': 'VPLMrel/ObjectHistoryRecord', 'from': 'u1', 'to': 't1', 'modified.generic': 'EM2',"
                + " 'attribute': {'" + ohr + "TARGETTYPE': 'Class/Part', '" + ohr + "OWNERTYPE': '', '" + ohr + "DerivedFromTYPE': '',"
                + " '" + ohr + "V_DataAsStream': 'Operation=Create'}},"
                + "{'physicalid': 'E3', 'type': 'VPLMrel/ObjectHistoryRecord', 'from': 'u2', 'to': 't2',"
                + " 'attribute': {'" + ohr + "TARGETTYPE': '', '" + ohr + "OWNERTYPE': '', '" + ohr + "DerivedFromTYPE': '',"
                + " '" + ohr + "V_DataAsStream': 'Operation=Move'}},"
                + "{'physicalid': 'E4', 'type': 'VPLMrel/ObjectHistoryRecord', 'from': 't3', 'to': 't3',"
                + " 'attribute': {'" + ohr + "TARGETTYPE': '', '" + ohr + "OWNERTYPE': '', '" + ohr + "DerivedFromTYPE': '',"
                + " '" + ohr + "V_DataAsStream': 'Operation=Late'}}],"
                + " 'admin': {'relationship': {'VPLMrel/PLMInstance': {}}}}";
    }

    @Test
    void changelogMigrationExportsTheTransactionsWithinTheBoundsOldestFirst() throws Exception {
        // An empty largeData keeps every record under the size limit.
        Kernel kernel = new Kernel(dir, changelog(""));
        String out = dir.resolve("log").toString();
        // The bounds 11/30 to 12/03 take in t1 (modified 12/01) and t2 (12/02) but not t3 (12/09),
        // so E4, which points to t3, is absent from the output.
        kernel.mql("exec prog ChangelogMigrationToFlattable -output $1 -after $2 -before $3", out,
                "11/30/2026 12:00:00 AM", "12/03/2026 12:00:00 AM");
        // Rows are ordered by the transaction they point to. E3 points to t2, originated
        // 2026-12-01 08, so it comes before t1 at 09, though t1 was modified earlier. E1 and E2
        // both point to t1, so they share its stamp CE1, tenant 7, user alice and comment, whose
        // comma is written as backslash-comma. CompInstanceOf cp|cl|cm|VPLMrel/PLMInstance is
        // split into four columns with the VPLMrel/ prefix dropped.
        assertEquals(List.of("E3,U2,1,,CE2,,,,Act,1,,,,,1,,,,,1,,,,,,0,,,,1,Move,{},bob,,,,",
                "E1,T1,7,EM1,CE1,AP,,,Act,1,TP,,,PLMInstance,2,,,,PLMReference,1,,cp,cl,cm,PLMInstance,2,,,PLMInstance,2,"
                        + "Modify,{\"Name\":\"x\\,y\\\\\\\\z 東京\"},alice,org,prj,c\\, d,EM1",
                "E2,U1,7,EM2,CE1,AP,,,Act,1,,,,Part,1,,,,,1,,,,,,0,,,,1,Create,{},alice,org,prj,c\\, d,EM2"),
                Files.readAllLines(Path.of(out + "-detail-1.csv")));
        // Master rows follow the from side of each connection in the same order: U2 for E3, T1 for
        // E1 and U1 for E2. u1's UserData a,b newline c is written with an escaped comma and a
        // backslash before the raw newline, so readAllLines sees it as two lines.
        assertEquals(List.of("U2,1,,,MOVERELATIONPATH,,,", "T1,7,2026-12-01 09,M1,LogUnderAction,,0,0",
                "U1,7,UO1,UM1,CREATE,a\\,b\\", "c,1,0"), Files.readAllLines(Path.of(out + "-master-1.csv")));
    }

    @Test
    void changelogMigrationDropsAndCountsMoveRelationPathAndLargeRecords() throws Exception {
        // 2048 extra characters push u1's UserData over the limit that -noLargeField enforces.
        Kernel kernel = new Kernel(dir, changelog("x".repeat(2048)));
        String out = dir.resolve("log").toString();
        // No time bounds are given, so t3 stays. -noLargeField drops E2 (from u1) and
        // -noMoveRelPath drops E3 (from u2, MOVERELATIONPATH), and each removal is counted in the
        // output.
        String output = kernel.mql("exec prog ChangelogMigrationToFlattable -noMoveRelPath -noLargeField -output $1", out);
        assertTrue(output.contains("Removed 1 records due to field being to large\nRemoved 1 MOVERELATIONPATH records\n"), output);
        // Only the leading physical id of each row is compared. E1 and E4 remain, and the master
        // file keeps their from records T1 and T3.
        assertEquals(List.of("E1", "E4"), Files.readAllLines(Path.of(out + "-detail-1.csv")).stream()
                .map(line -> line.substring(0, 2)).collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of("T1", "T3"), Files.readAllLines(Path.of(out + "-master-1.csv")).stream()
                .map(line -> line.substring(0, 2)).collect(java.util.stream.Collectors.toList()));
    }
}
