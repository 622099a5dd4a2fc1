/*
 * Tests four programs that act on business objects and connections in JSON databases written
 * through Kernel. One writes a deletion script for every object of a type, two delete or migrate
 * VPLMCounter objects under a migration marker, and one moves a privilege value into another
 * attribute. Results are read back from the saved database or from the written script.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CleanObsoleteObjectsOfType, deleteVPLMCounter, migrateVPLMCounter and RepoPrivilegeCopy. */
class ObjectJobsTest {
    /**
     * c1 and c2 are counters in vault vplm with revision ---, while c3 differs by vault and c4 by
     * revision; neither of those two is removed or migrated in the tests below.
     */
    private static final String COUNTERS = "{'businessobjects': ["
            + "{'id': 'c1', 'type': 'VPLMCounter', 'name': 'VPMReference', 'revision': '---', 'vault': 'vplm',"
            + " 'attribute': {'VPLMsys/AutoNamingValue': '42'}},"
            + "{'id': 'c2', 'type': 'VPLMCounter', 'name': 'VPMPort', 'revision': '---', 'vault': 'vplm',"
            + " 'attribute': {'VPLMsys/AutoNamingValue': '7'}},"
            + "{'id': 'c3', 'type': 'VPLMCounter', 'name': 'OtherVault', 'revision': '---', 'vault': 'archive'},"
            + "{'id': 'c4', 'type': 'VPLMCounter', 'name': 'OtherRevision', 'revision': '1', 'vault': 'vplm'}]}";

    @TempDir
    Path dir;

    /**
     * Ids of the entries under businessobjects or connections, in file order.
     */
    static List<String> ids(JsonObject database, String kind) {
        return database.getJsonArray(kind).stream().map(o -> o.asJsonObject().getString("id"))
                .collect(Collectors.toList());
    }

    @Test
    void cleanObsoleteObjectsWritesADeleteForEachObjectOfTheTypeInTransactionsOf500() throws Exception {
        // One Kept object plus 501 Obsolete objects, one more than a batch, so the script needs a
        // second transaction.
        StringBuilder objects = new StringBuilder("{'businessobjects': [{'type': 'Kept', 'name': 'k', 'revision': 'A'}");
        for (int i = 0; i < 501; i++) {
            objects.append(", {'type': 'Obsolete', 'name': 'o").append(i).append("', 'revision': 'A', 'physicalid': 'P")
                    .append(i).append("'}");
        }
        Kernel kernel = new Kernel(dir, objects + "]}");
        Path script = dir.resolve("clean.mql");
        kernel.mql("exec prog CleanObsoleteObjectsOfType Obsolete $1", script.toString());
        List<String> lines = Files.readAllLines(script);
        // Each delete uses the object's physicalid and follows a comment line naming type, name
        // and revision, as checked for o500.
        assertEquals(501, lines.stream().filter(line -> line.startsWith("delete bus P")).count());
        assertEquals("delete bus P500 ;", lines.get(lines.indexOf("# Removing the Object Obsolete o500 A") + 1));
        // 501 deletes give two start/commit pairs, the first holding 500 deletes and the second 1.
        assertEquals(List.of("start transaction;", "commit transaction;", "start transaction;", "commit transaction;"),
                lines.stream().filter(line -> line.endsWith("transaction;")).collect(Collectors.toList()));
    }

    @Test
    void deleteVPLMCounterRemovesTheVplmCountersBetweenItsMarkers() throws Exception {
        Kernel kernel = new Kernel(dir, COUNTERS);
        assertTrue(kernel.mql("exec prog deleteVPLMCounter").endsWith("0"));
        JsonObject database = kernel.saved();
        // c1 and c2 were deleted, so c3 and c4 now come first.
        assertEquals(List.of("c3", "c4"), ids(database, "businessobjects").subList(0, 2));
        assertEquals("FINISHED", Kernel.markerStatus(database, "VPLMCounterRemoval"));
    }

    @Test
    void migrateVPLMCounterAddsAnAutonameRowPerVplmCounter() throws Exception {
        Kernel kernel = new Kernel(dir, COUNTERS);
        assertTrue(kernel.mql("exec prog migrateVPLMCounter").endsWith("0"));
        JsonObject database = kernel.saved();
        List<JsonObject> rows = database.getJsonObject("flattable").getJsonArray("autoname").stream()
                .map(JsonValue::asJsonObject).collect(Collectors.toList());
        assertEquals(2, rows.size());
        // Each row takes the counter name as type, irpc as metatype and AutoNamingValue as
        // counterValue, plus a 32-digit uppercase hex rowuuid.
        assertEquals(List.of("VPMReference", "irpc", "42"), List.of(rows.get(0).getString("type"),
                rows.get(0).getString("metatype"), rows.get(0).getString("counterValue")));
        assertEquals("VPMPort", rows.get(1).getString("type"));
        assertTrue(rows.get(0).getString("rowuuid").matches("[0-9A-F]{32}"));
        // Migration keeps all four counter objects.
        assertEquals(4, ids(database, "businessobjects").stream().filter(id -> id.startsWith("c")).count());
        assertEquals("FINISHED", Kernel.markerStatus(database, "VPLMCounterToFlattable"));
        // A second run fails because the marker object cannot be created again.
        assertTrue(kernel.mql("exec prog migrateVPLMCounter").contains("Unable to create VPLMDataMigration"));
    }

    /**
     * b1 and r1 have the repoprivilegeitf interface and a nonzero value, b2 has the interface with
     * value 0, b3 and r2 lack it, and b4 lives in vault archive.
     */
    private static final String PRIVILEGES = "{'businessobjects': ["
            + "{'id': 'b1', 'type': 'T', 'name': 'moved', 'revision': 'A', 'vault': 'vplm',"
            + " 'attribute': {'repoprivilege': '3'}, 'interface': ['repoprivilegeitf']},"
            + "{'id': 'b2', 'type': 'T', 'name': 'zero', 'revision': 'A', 'vault': 'vplm',"
            + " 'attribute': {'repoprivilege': '0'}, 'interface': ['repoprivilegeitf']},"
            + "{'id': 'b3', 'type': 'T', 'name': 'noInterface', 'revision': 'A', 'vault': 'vplm',"
            + " 'attribute': {'repoprivilege': '5'}},"
            + "{'id': 'b4', 'type': 'T', 'name': 'otherVault', 'revision': 'A', 'vault': 'archive',"
            + " 'attribute': {'repoprivilege': '6'}, 'interface': ['repoprivilegeitf']}],"
            + " 'connections': ["
            + "{'id': 'r1', 'type': 'R', 'from': 'b1', 'to': 'b2', 'attribute': {'repoprivilege': '2'}, 'interface': ['repoprivilegeitf']},"
            + "{'id': 'r2', 'type': 'R', 'from': 'b1', 'to': 'b3', 'attribute': {'repoprivilege': '4'}}]}";

    /**
     * Named attribute of the entry at that index, or null when the entry lacks it.
     */
    private static String attribute(JsonObject database, String kind, int index, String name) {
        return database.getJsonArray(kind).getJsonObject(index).getJsonObject("attribute").getString(name, null);
    }

    @Test
    void repoPrivilegeCopyMovesTheValuesOfObjectsAndConnectionsWithTheInterface() throws Exception {
        Kernel kernel = new Kernel(dir, PRIVILEGES);
        String output = kernel.mql("exec prog RepoPrivilegeCopy");
        assertTrue(output.contains(">> UPDATED BUSINESSOBJECTS: 1\n>> UPDATED CONNECTIONS: 1\n0"), output);
        JsonObject database = kernel.saved();
        // b1's 3 moves into VPLMsys/RepoPrivilege and repoprivilege drops to 0; b2, b3 and b4 keep
        // their values.
        assertEquals(List.of("0", "3"), List.of(attribute(database, "businessobjects", 0, "repoprivilege"),
                attribute(database, "businessobjects", 0, "VPLMsys/RepoPrivilege")));
        assertEquals(List.of("0", "5", "6"), List.of(attribute(database, "businessobjects", 1, "repoprivilege"),
                attribute(database, "businessobjects", 2, "repoprivilege"),
                attribute(database, "businessobjects", 3, "repoprivilege")));
        assertEquals("2", attribute(database, "connections", 0, "VPLMsys/RepoPrivilege"));
        assertEquals("4", attribute(database, "connections", 1, "repoprivilege"));
    }

    @Test
    void repoPrivilegeCopyTakesOtherNamesAndRefusesAnUnknownArgument() throws Exception {
        Kernel kernel = new Kernel(dir, PRIVILEGES);
        // No object has an interface called none, so nothing moves and b1 still holds 3.
        kernel.mql("exec prog RepoPrivilegeCopy -interface none -oldAttribute repoprivilege");
        assertEquals("3", attribute(kernel.saved(), "businessobjects", 0, "repoprivilege"));
        // The copy target is named copy and 5 is left behind: b1 copies 3 and b2 copies 0, and
        // both then hold 5.
        kernel.mql("exec prog RepoPrivilegeCopy -newAttribute copy -newAttributeDefaultValue 5");
        JsonObject database = kernel.saved();
        assertEquals(List.of("5", "5"), List.of(attribute(database, "businessobjects", 0, "repoprivilege"),
                attribute(database, "businessobjects", 1, "repoprivilege")));
        assertEquals(List.of("3", "0"), List.of(attribute(database, "businessobjects", 0, "copy"),
                attribute(database, "businessobjects", 1, "copy")));
        assertTrue(kernel.mql("exec prog RepoPrivilegeCopy -bogus").startsWith("Error: java.lang.Exception: Invalid argument \"-bogus\""));
        // -h prints the syntax as output instead of an error.
        assertTrue(kernel.mql("exec prog RepoPrivilegeCopy -h").startsWith("Syntax: RepoPrivilegeCopy"));
    }
}
