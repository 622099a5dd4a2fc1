/*
 * Exercises four semantic-relation programs through a Kernel over two JSON databases that share
 * the same three objects. CONNECTIONS holds semantic relations as connections whose attributes
 * carry pipe-separated lists; the proxy-stamp repair script and the before dump read it. PATHS
 * holds them as paths whose elements carry the same data; the after dump and SRLastPIDAndRole read
 * it. The SRLastPIDAndRole tests rely on call order: -schema must run before -migration, -check or
 * -repair can use the attribute, and several tests first run a mode without it to show that.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** findSR_WithInvalidProxyStamps, outputSR_before, outputSR_after and SRLastPIDAndRole. */
class SemanticRelationJobsTest {
    private static final String SR = "VPLMatt/VPMSemanticRelation/";
    /**
     * b1 and b2 carry the physical, logical and major ids that the dumps print; b3 sits in vault
     * archive, away from vplm.
     */
    private static final String OBJECTS = "'businessobjects': ["
            + "{'id': 'b1', 'physicalid': 'P1', 'logicalid': 'L1', 'majorid': 'M1', 'type': 'VPLMtyp/VPMReference', 'name': 'ref', 'revision': 'A', 'vault': 'vplm'},"
            + "{'id': 'b2', 'physicalid': 'P2', 'logicalid': 'L2', 'majorid': 'M2', 'type': 'VPLMtyp/VPMInstance',"
            + " 'name': 'inst', 'revision': 'A', 'vault': 'vplm'},"
            + "{'id': 'b3', 'physicalid': 'P3', 'type': 'T', 'name': 'archived', 'revision': 'A', 'vault': 'archive'}]";
    /**
     * r1 is a complete relation with two targets, its lists aligned by position. r2 mixes a valid
     * integer stamp with two malformed ones. r3 is malformed but hangs on b3 in vault archive. r4
     * is malformed but of type Other.
     */
    private static final String CONNECTIONS = "{" + OBJECTS + ", 'connections': ["
            + "{'id': 'r1', 'physicalid': 'R1', 'type': 'VPLMrel/VPMSemanticRelation', 'from': 'b1', 'to': 'b1',"
            + " 'attribute': {'" + SR + "V_ProxyStamps': '-12|0123456789abcdef0123456789ABCDEF', '" + SR + "V_Role': 'Owner',"
            + " '" + SR + "C_IDRel': '7', '" + SR + "V_TargetPIDs': 'P2|P1', '" + SR + "V_TargetLIDs': 'L2|L1',"
            + " '" + SR + "V_TargetMIDs': 'M2|M1', '" + SR + "V_TargetTypes': 'VPLMtyp/VPMInstance|VPLMtyp/VPMReference',"
            + " '" + SR + "V_ProxyStampRelevancies': '1|0', '" + SR + "V_OutOfScopes': '0|1'}},"
            + "{'id': 'r2', 'physicalid': 'R2', 'type': 'VPLMrel/VPMSemanticRelation', 'from': 'b1', 'to': 'b2',"
            + " 'originated': '12/01/2026 10:00:00 AM', 'attribute': {'" + SR + "V_ProxyStamps': '5|x-1|-3.5'}},"
            + "{'id': 'r3', 'physicalid': 'R3', 'type': 'VPLMrel/VPMSemanticRelation', 'from': 'b3', 'to': 'b3',"
            + " 'attribute': {'" + SR + "V_ProxyStamps': 'bad'}},"
            + "{'id': 'r4', 'physicalid': 'R4', 'type': 'Other', 'from': 'b1', 'to': 'b2',"
            + " 'attribute': {'" + SR + "V_ProxyStamps': 'bad'}}]}";
    /**
     * p1 to p3 are SemanticRelation paths: p1 holds NA, p2 has no LastPIDAndRole, and p3 holds
     * P1|Spec though its last element is b2. p4 is another path type. The admin schema lists only
     * Role for SemanticRelation, so LastPIDAndRole exists only after -schema.
     */
    private static final String PATHS = "{" + OBJECTS + ", 'paths': ["
            + "{'id': 'p1', 'type': 'SemanticRelation', 'owner': 'b1',"
            + " 'attribute': {'Role': 'Owner', 'IDRel': '7', 'OutOfScopes': '0|1', 'LastPIDAndRole': 'NA'},"
            + " 'elements': [{'id': 'b2', 'proxystamp': '-12', 'relevant': '1'}, {'id': 'b1', 'proxystamp': '3', 'relevant': '0'}]},"
            + "{'id': 'p2', 'type': 'SemanticRelation', 'owner': 'b1', 'attribute': {'Role': 'Input', 'OutOfScopes': '0'},"
            + " 'elements': [{'id': 'b2', 'proxystamp': '4', 'relevant': '1'}]},"
            + "{'id': 'p3', 'type': 'SemanticRelation', 'owner': 'b2', 'attribute': {'Role': 'Spec', 'LastPIDAndRole': 'P1|Spec'},"
            + " 'elements': [{'id': 'b2', 'proxystamp': '4', 'relevant': '1'}]},"
            + "{'id': 'p4', 'type': 'OtherPath', 'owner': 'b1', 'attribute': {'Role': 'Other'}, 'elements': [{'id': 'b2'}]}],"
            + " 'admin': {'pathtype': {'SemanticRelation': {'attribute': ['Role']}}}}";

    @TempDir
    Path dir;

    @Test
    void findSRWritesTheRepairOfEachMalformedProxyStampInTheDefaultVault() throws Exception {
        Kernel kernel = new Kernel(dir, CONNECTIONS);
        Path out = dir.resolve("repair.mql");
        // The repair script is written to the file named by $1.
        kernel.mql("exec prog findSR_WithInvalidProxyStamps $1", out.toString());
        String script = Files.readString(out);
        assertTrue(script.contains("# SR with PID=R2 originated=12/01/2026 10:00:00 AM from.type=VPLMtyp/VPMReference"
                + " from.name=ref from.physicalid=P1 contains proxystamps with an invalid format=5|x-1|-3.5\n"), script);
        // Each malformed stamp in R2 becomes 32 zeros, while the valid 5 is kept.
        assertTrue(script.contains("modify connection R2 " + SR + "V_ProxyStamps"
                + " \"5|00000000000000000000000000000000|00000000000000000000000000000000\" ;"), script);
        // Exactly one modify line: r1's stamps pass, r3 hangs on b3 in vault archive, and r4 is
        // not a semantic relation.
        assertEquals(1, script.split("modify connection").length - 1, script);
    }

    @Test
    void outputSRBeforePrintsASRConnectionALineUpToTheLimit() throws Exception {
        Kernel kernel = new Kernel(dir, CONNECTIONS);
        Path out = dir.resolve("before.txt");
        // The trailing 1 limits the dump to one line, r1's.
        kernel.mql("exec prog outputSR_before $1 1", out.toString());
        // Each target prints as type without prefix, PID, LID, MID, stamp, relevancy (1|0 shown as
        // TRUE/FALSE) and out-of-scope flag. The stamp -12 comes out as 30 F characters followed
        // by 12, while the 32-character hex stamp is printed unchanged.
        assertEquals(List.of("owner:P1|IDRel:7|Role:Owner|Semantics:|RoleSemantics:|Path:[L:2."
                + "(VPMInstance,P2,L2,M2,FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF12,TRUE,0),"
                + "(VPMReference,P1,L1,M1,0123456789abcdef0123456789ABCDEF,FALSE,1)]|PrivateData:|SRv2[D:,S:,V:]"),
                Files.readAllLines(out));
        // Without a limit the file is rewritten with three lines.
        kernel.mql("exec prog outputSR_before $1", out.toString());
        assertEquals(3, Files.readAllLines(out).size());
    }

    @Test
    void outputSRAfterPrintsASemanticRelationPathALineUpToTheLimit() throws Exception {
        Kernel kernel = new Kernel(dir, PATHS);
        Path out = dir.resolve("after.txt");
        // Again the trailing 1 limits the dump to a single line, p1's.
        kernel.mql("exec prog outputSR_after $1 1", out.toString());
        // p1's elements give b2 then b1, and their stamps -12 and 3 and relevancies 1 and 0 are
        // printed as stored, unlike the before dump.
        assertEquals(List.of("owner:P1|IDRel:7|Role:Owner|Semantics:|RoleSemantics:|Path:[L:2."
                + "(VPMInstance,P2,L2,M2,-12,1,0),(VPMReference,P1,L1,M1,3,0,1)]|PrivateData:|SRv2[D:,S:,V:]"),
                Files.readAllLines(out));
        // Three lines, one for each SemanticRelation path; p4 has another type.
        kernel.mql("exec prog outputSR_after $1", out.toString());
        assertEquals(3, Files.readAllLines(out).size());
    }

    /**
     * Reads LastPIDAndRole from the path at that index, or null when that path has no such
     * attribute.
     */
    private static String lastPIDAndRole(JsonObject database, int path) {
        return database.getJsonArray("paths").getJsonObject(path).getJsonObject("attribute").getString("LastPIDAndRole", null);
    }

    @Test
    void srLastPIDAndRoleSchemaAddsTheAttributeToTheSemanticRelationPathType() throws Exception {
        Kernel kernel = new Kernel(dir, PATHS);
        // The first schema run reports done.
        assertTrue(kernel.mql("exec prog SRLastPIDAndRole -schema").contains("Schema upgrade: done"));
        JsonObject admin = kernel.saved().getJsonObject("admin");
        assertEquals("NA", admin.getJsonObject("attribute").getJsonObject("LastPIDAndRole").getString("default"));
        // The attribute is appended after Role in the SemanticRelation path type's attribute list.
        assertEquals("[\"Role\",\"LastPIDAndRole\"]",
                admin.getJsonObject("pathtype").getJsonObject("SemanticRelation").getJsonArray("attribute").toString());
        // A second run on the upgraded schema reports failure instead of done.
        assertTrue(kernel.mql("exec prog SRLastPIDAndRole -schema").contains("Schema upgrade failded"));
    }

    @Test
    void srLastPIDAndRoleMigrationSetsEveryPathStillNAThroughItsThreadsThenAddsItsMarker() throws Exception {
        Kernel kernel = new Kernel(dir, PATHS);
        kernel.mql("exec prog SRLastPIDAndRole -schema");
        // Two threads with one path per transaction. p1 holds NA and p2 takes the new default NA,
        // so 2 paths are migrated and p3 keeps its value.
        String output = kernel.mql("exec prog SRLastPIDAndRole -migration -dir $1 -thread 2 -transSize 1", dir.toString());
        assertTrue(output.contains("2 SRs to be migrated"), output);
        assertTrue(output.contains("2 SRs Migrated") && output.contains("All thread run successfully"), output);
        JsonObject database = kernel.saved();
        // Each value is the physical id of the path's last element and its Role: p1 ends with b1,
        // giving P1|Owner, and p2 ends with b2, giving P2|Input. p3 kept P1|Spec.
        assertEquals(List.of("P1|Owner", "P2|Input", "P1|Spec"),
                List.of(lastPIDAndRole(database, 0), lastPIDAndRole(database, 1), lastPIDAndRole(database, 2)));
        // The OtherPath p4 is not touched.
        assertEquals(null, lastPIDAndRole(database, 3));
        // A successful run sets MX_PROPAGATE_MODIFY_FOR_PATH and adds a business object named
        // after the job as its marker, fourth after the three objects.
        assertEquals("TRUE", database.getJsonObject("environment").getString("MX_PROPAGATE_MODIFY_FOR_PATH"));
        assertEquals("SRLastPIDAndRole", database.getJsonArray("businessobjects").getJsonObject(3).getString("name"));
    }

    @Test
    void srLastPIDAndRoleMigrationAddsNoMarkerWhenItFailsOrStopsAtItsLimit() throws Exception {
        Kernel kernel = new Kernel(dir, PATHS);
        // Before -schema the migration cannot run, so no marker is written.
        kernel.mql("exec prog SRLastPIDAndRole -migration -dir $1", dir.toString());
        kernel.mql("exec prog SRLastPIDAndRole -schema");
        // With -limit 1 only one of the two NA paths is migrated, so the run stops short and
        // leaves no marker.
        kernel.mql("exec prog SRLastPIDAndRole -migration -dir $1 -thread 1 -limit 1", dir.toString());
        assertEquals(null, Kernel.markerStatus(kernel.saved(), "SRLastPIDAndRole"));
        // The second limited run migrates the remaining path, and the marker is recorded as
        // FINISHED.
        kernel.mql("exec prog SRLastPIDAndRole -migration -dir $1 -thread 1 -limit 1", dir.toString());
        assertEquals("FINISHED", Kernel.markerStatus(kernel.saved(), "SRLastPIDAndRole"));
    }

    @Test
    void srLastPIDAndRoleCheckReportsTheWrongValues() throws Exception {
        Kernel kernel = new Kernel(dir, PATHS);
        // Standard error is captured from here until close() restores it.
        PrintedErrors errors = new PrintedErrors();
        kernel.mql("exec prog SRLastPIDAndRole -check -dir $1", dir.toString());
        assertTrue(errors.close().contains("LastPIDAndRole does not exist. Launch schema upgrade first"));
        kernel.mql("exec prog SRLastPIDAndRole -schema");
        String output = kernel.mql("exec prog SRLastPIDAndRole -check -dir $1", dir.toString());
        // p3 ends with b2, so P2|Spec is expected where P1|Spec is stored.
        assertTrue(output.contains("SR p3 LastPIDAndRole attribute value is incorrect\n-- Expected value: P2|Spec\n"
                + "-- Current  value: P1|Spec\n"), output);
        // All three are counted as corrupted, because p1 and p2 still hold NA.
        assertTrue(output.contains("3  corrupted SR over 3 SR checked."), output);
        // -check only reports, so p3's value is unchanged.
        assertEquals("P1|Spec", lastPIDAndRole(kernel.saved(), 2));
    }

    @Test
    void srLastPIDAndRoleRepairFixesTheWrongValues() throws Exception {
        Kernel kernel = new Kernel(dir, PATHS);
        kernel.mql("exec prog SRLastPIDAndRole -schema");
        // -repair rewrites all three, including p3, which -migration leaves alone.
        String output = kernel.mql("exec prog SRLastPIDAndRole -repair -dir $1 -thread 1", dir.toString());
        assertTrue(output.contains("3 SR to be repaired over 3 SR checked."), output);
        JsonObject database = kernel.saved();
        assertEquals(List.of("P1|Owner", "P2|Input", "P2|Spec"),
                List.of(lastPIDAndRole(database, 0), lastPIDAndRole(database, 1), lastPIDAndRole(database, 2)));
        // A following check finds no incorrect value.
        assertFalse(kernel.mql("exec prog SRLastPIDAndRole -check -dir $1", dir.toString()).contains("incorrect"));
    }

    @Test
    void srLastPIDAndRoleHelpAndBadArguments() throws Exception {
        Kernel kernel = new Kernel(dir, PATHS);
        // Both -help and no mode at all print usage on standard output.
        assertTrue(kernel.mql("exec prog SRLastPIDAndRole -help").startsWith("Usage:\n\texec prog  SRLastPIDAndRole -schema"));
        assertTrue(kernel.mql("exec prog SRLastPIDAndRole").startsWith("Usage:"));
        PrintedErrors errors = new PrintedErrors();
        // Each bad call prints its error on standard error: an unknown mode, a -dir that does not
        // exist, and -thread without a number.
        kernel.mql("exec prog SRLastPIDAndRole -bogus");
        kernel.mql("exec prog SRLastPIDAndRole -check -dir $1", dir.resolve("missing").toString());
        kernel.mql("exec prog SRLastPIDAndRole -migration -thread");
        String printed = errors.close();
        assertTrue(printed.contains("ERROR: -bogus is not a correct mode -help for help"), printed);
        assertTrue(printed.contains("missing is not a correct directory"), printed);
        assertTrue(printed.contains("ERROR: -thread require an integer"), printed);
    }
}
