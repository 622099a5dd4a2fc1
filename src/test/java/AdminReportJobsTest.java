/*
 * Tests four reporting and maintenance programs on small JSON databases built through Kernel. They
 * cover a type catalog file writer, a cleanup of obsolete multi-value relationships and
 * attributes, a merge of section files into a stored program, and a report of names that would
 * change under a new naming. Each test runs a program with exec prog, then checks the captured
 * output, files in the JUnit temporary directory, or the database listed back through MQL. Several
 * tests reuse one Kernel across runs, so later commands see what earlier ones changed or deleted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** generateTCFile, multivalCleanup, UpdateAppHFMQLInfoRul and NewNamingImpactHelper. */
class AdminReportJobsTest {
    @TempDir
    Path dir;

    @Test
    void generateTCFileWritesVplmTypesThePackagesMembersThenTheFixedLines() throws Exception {
        // The model mixes VPLM types and relationships that have a package with a VPLM type that
        // has none. It also has a type in a package marked custom FALSE, members of the Document
        // package, and custom packages with a Specialization of Yes, of TRUE, or with no such
        // property.
        Kernel kernel = new Kernel(dir, "{'admin': {"
                + "'type': {'PLMEntity': {}, 'VPLMtyp/PLMReference': {'derived': 'PLMEntity', 'package': 'VPLMpac/PLMCore'},"
                + " 'VPLMtyp/NoPackage': {'derived': 'PLMEntity'}, 'Plain': {'package': 'Foo'},"
                + " 'Document': {'package': 'Document'}, 'CustoType': {'package': 'MyCusto'}},"
                + "'relationship': {'VPLMrel/PLMInstance': {'package': 'VPLMpac/PLMCore'},"
                + " 'VPLMrel/Sub': {'derived': 'VPLMrel/PLMInstance', 'package': 'VPLMpac/PS'},"
                + " 'Reference Document': {'package': 'Document'}},"
                + "'package': {'Document': {}, 'MyCusto': {'custom': 'TRUE', 'property[Specialization].value': 'Yes'},"
                + " 'VPLMPac/Custo': {'custom': 'TRUE', 'property[Specialization].value': 'TRUE'},"
                + " 'NotSpecial': {'custom': 'TRUE'}, 'Foo': {'custom': 'FALSE', 'property[Specialization].value': 'Yes'}}}}");
        Path out = dir.resolve("tc.txt");
        // Arguments are the output path, the field separator and the record separator, so the file
        // splits on ; into records and each record on |.
        kernel.mql("exec prog generateTCFile $1 $2 $3", out.toString(), "|", ";");
        List<String> records = List.of(Files.readString(out).split(";"));
        // Expected order: VPLM types and relationships as package leaf/name leaf, then Document
        // package members under Class or RelationClass, then the type from MyCusto (custom,
        // Specialization Yes), then the fixed lines starting with CATKinematic. VPLMtyp/NoPackage
        // and Plain yield no record.
        assertEquals(List.of("PLMCore/PLMReference|VPLMtyp/PLMReference|BusinessObject",
                "PLMCore/PLMInstance|VPLMrel/PLMInstance|Connection", "PS/Sub|VPLMrel/Sub|Connection",
                "Class/Document|Document|BusinessObject", "RelationClass/Reference Document|Reference Document|Connection",
                "Class/CustoType|CustoType|BusinessObject",
                "CATKinematic/CATKinJointConnection|VPLMtyp/CATKinJointConnection|BusinessObject"), records.subList(0, 7));
        // The fixed lines end with the workspace vault record.
        assertEquals("WorkspaceVault/WorkspaceVault|Workspace Vault|BusinessObject", records.get(records.size() - 1));
    }

    /**
     * VPLMrel/PLMCheck/V_CorrectFunction carries ObsoleteMultiValDataModel, has two connections
     * and pairs with the VPLMatt name plus ~1. VPLMrel/Custom/List is marked only by MyProperty,
     * and Kept and Unpaired~1 belong to no pair.
     */
    private static final String MULTIVALUES = "{'businessobjects': [{'id': 'a', 'type': 'T', 'name': 'a', 'revision': 'A', 'vault': 'vplm'}],"
            + " 'connections': [{'id': 'm1', 'type': 'VPLMrel/PLMCheck/V_CorrectFunction', 'from': 'a', 'to': 'a'},"
            + " {'id': 'm2', 'type': 'VPLMrel/PLMCheck/V_CorrectFunction', 'from': 'a', 'to': 'a'},"
            + " {'id': 'c1', 'type': 'VPLMrel/Custom/List', 'from': 'a', 'to': 'a'}, {'id': 'k1', 'type': 'Kept', 'from': 'a', 'to': 'a'}],"
            + " 'admin': {'relationship': {'VPLMrel/PLMCheck/V_CorrectFunction': {'property[ObsoleteMultiValDataModel].value': 'TRUE'},"
            + " 'VPLMrel/Custom/List': {'property[MyProperty].value': 'true'}, 'Kept': {}},"
            + " 'attribute': {'VPLMatt/PLMCheck/V_CorrectFunction~1': {}, 'VPLMatt/Custom/List~1': {}, 'Unpaired~1': {}}}}";

    @Test
    void multivalCleanupDeletesTheConnectionsThenTheRelationshipAndAttributeOfEachListedPair() throws Exception {
        Kernel kernel = new Kernel(dir, MULTIVALUES);
        // -t is the maximum time in hours; with no list option the flagged relationships are
        // processed.
        String output = kernel.mql("exec prog multivalCleanup -t 600");
        // Each relationship reports its deleted connection count and elapsed time;
        // V_IoExprOverflow, absent from this database, is reported as OK.
        assertTrue(output.contains("processing objects of relationship type VPLMrel/PLMCheck/V_CorrectFunction...\n2 objects deleted"
                + " (time elapsed 00:00:0"), output);
        assertTrue(output.contains("processing objects of relationship type VPLMrel/PLMCfgExpression/V_IoExprOverflow: OK"), output);
        assertTrue(output.endsWith("Cleanup completed\n0"), output);
        // Only the flagged pair is gone: the relationship, its ~1 attribute and both connections.
        // Custom/List, Kept and their connections remain.
        assertEquals("VPLMrel/Custom/List\nKept", kernel.mql("list relationship"));
        assertEquals("VPLMatt/Custom/List~1\nUnpaired~1", kernel.mql("list attribute"));
        assertEquals("VPLMrel/Custom/List c1\nKept k1", kernel.mql("query connection"));
    }

    @Test
    void multivalCleanupTakesItsListFromAFileOrAPropertyAndReportsAnInconsistentPair() throws Exception {
        Kernel kernel = new Kernel(dir, MULTIVALUES);
        // -p MyProperty selects by that property instead, so only Custom/List is removed; -v asks
        // for verbose output.
        kernel.mql("exec prog multivalCleanup -p MyProperty -t 2 -v");
        assertEquals("VPLMrel/PLMCheck/V_CorrectFunction\nKept", kernel.mql("list relationship"));
        assertEquals("Kept k1", kernel.mql("query connection type Kept,VPLMrel/Custom/List"));
        // -p with no name removes the flagged pair left over from the previous run.
        kernel.mql("exec prog multivalCleanup -t 1 -p");
        assertEquals("Kept", kernel.mql("list relationship"));

        // The list file holds relationship;attribute pairs. Missing~1 does not exist, so the pair
        // is reported as inconsistent and Kept with its connection stays.
        Path list = kernel.file("list.txt", "Kept;Missing~1\n");
        PrintedErrors errors = new PrintedErrors();
        kernel.mql("exec prog multivalCleanup -t 1 -f $1", list.toString());
        assertTrue(errors.close().contains("inconsistent input: one of relationship or attribute does not exist"));
        assertEquals("Kept k1", kernel.mql("query connection"));
        // Without -t, or with -f but no file name, the program prints its usage and returns 1.
        assertEquals(multivalHelp(), kernel.mql("exec prog multivalCleanup -f $1", list.toString()));
        assertEquals(multivalHelp(), kernel.mql("exec prog multivalCleanup -t 1 -f"));
    }

    private static String multivalHelp() {
        return "multivalCleanup -t <MAXTIME_IN_HOURS> [{-f <FILENAME> | -p [<PROPERTY>]}] [-v] [-h]\n1";
    }

    /**
     * Programs hold the installed version property, downgrade scripts a, b and c, and a RUL
     * placeholder for the merge target.
     */
    private static final String PROGRAMS = "{'admin': {'program': {'eServiceSystemInformation.tcl':"
            + " {'property[appVersionENOVIA VPM Multi-discipline Collaboration Platform].value': 'R424.HF2'},"
            + " 'a-downgrade.mql': {}, 'b-downgrade.mql': {}, 'c-downgrade.mql': {}, RUL}}}";

    @Test
    void updateAppHFMQLInfoRulMergesTheDeltaSectionsWhoseDowngradeExists() throws Exception {
        // The stored AppHFMQLInfo.rul already has sections [424] and [424.HF1] with a-upgrade.mql.
        Kernel kernel = new Kernel(dir, PROGRAMS.replace("RUL", "'AppHFMQLInfo.rul': {'code': '[424]\\n[424.HF1]\\na-upgrade.mql\\n'}"));
        // The delta repeats a-upgrade.mql, adds b to HF1, adds c and d to HF2, and also has a
        // [423.HF3] section.
        Path delta = kernel.file("delta.txt", "[424.HF1]\na-upgrade.mql\nb-upgrade.mql\n[424.HF2]\nc-upgrade.mql\n"
                + "d-upgrade.mql\n[423.HF3]\nb-upgrade.mql\n");
        String output = kernel.mql("exec prog UpdateAppHFMQLInfoRul $1", delta.toString());
        // d has no d-downgrade.mql program, so it is warned about and left out.
        assertTrue(output.contains("WARNING mql d-downgrade.mql not found in database"), output);
        // Merged result: a is not duplicated, b and c are added, d and the [423.HF3] section are
        // absent.
        String merged = "[424]\n[424.HF1]\na-upgrade.mql\nb-upgrade.mql\n[424.HF2]\nc-upgrade.mql\n";
        assertEquals(merged, kernel.mql("print program AppHFMQLInfo.rul select code dump"));
        // Once the program is deleted, a run creates it again with the same merged code.
        kernel.mql("del program AppHFMQLInfo.rul");
        assertTrue(kernel.mql("exec prog UpdateAppHFMQLInfoRul $1", delta.toString()).contains("creating prog AppHFMQLInfo.rul"));
        assertEquals(merged, kernel.mql("print program AppHFMQLInfo.rul select code dump"));

        // Copies the delta into the current working directory so the bare relative name passed
        // next can be found.
        Files.writeString(Path.of("delta.txt"), Files.readString(delta));
        kernel.mql("del program AppHFMQLInfo.rul");
        assertTrue(kernel.mql("exec prog UpdateAppHFMQLInfoRul delta.txt").contains("creating prog AppHFMQLInfo.rul"));
        assertEquals(merged, kernel.mql("print program AppHFMQLInfo.rul select code dump"));

        // Each failure prints "an error occured" with a message, then the command's error carries
        // the same message.
        String error = "Error: UpdateAppHFMQLInfoRul_mxJPO$UpdateInfoRulException: ";
        assertTrue(kernel.mql("exec prog UpdateAppHFMQLInfoRul $1", dir.resolve("none.txt").toString())
                .endsWith("an error occured: Delta file doesn't exists\n" + error + "Delta file doesn't exists"));
        assertEquals("an error occured: Invalid number of arguments\n" + error + "Invalid number of arguments",
                kernel.mql("exec prog UpdateAppHFMQLInfoRul"));
        // Version V6 with no rul program makes the version check fail.
        kernel = new Kernel(dir, PROGRAMS.replace("R424.HF2", "V6").replace(", RUL", ""));
        assertTrue(kernel.mql("exec prog UpdateAppHFMQLInfoRul $1", delta.toString())
                .endsWith("an error occured: invalid version of EVP in DB\n" + error + "invalid version of EVP in DB"));
    }

    @Test
    void newNamingImpactHelperProposesAnOrderForEachFormerNameInUse() throws Exception {
        // Former VPLMtyp, VPLMrel and VPLMatt names sit in different places. These are policy
        // filters and triggers, a rule filter, expressions, form fields and settings, a table
        // column, a query, a menu name, a command href, type and relationship triggers, and the
        // name or attributes of business objects.
        Kernel kernel = new Kernel(dir, "{'businessobjects': ["
                + "{'type': 'eService Trigger Program Parameters', 'name': 'VPLMtyp/PLMReference', 'revision': 'ModifyAction',"
                + " 'attribute': {'eService Program Argument 2': 'VPLMatt/PLMEntity/V_Name'}},"
                + "{'type': 'Notification', 'name': 'n1', 'revision': 'A', 'attribute': {'Body Text': 'Hi VPLMtyp/PLMReference'}}],"
                + " 'admin': {'policy': {'P': {'state.name': 'Create', 'allstate.public.revoke': 'FALSE',"
                + " 'allstate.public.login': 'FALSE', 'allstate.public.filter': 'VPLMatt/PLMEntity/V_Name==x',"
                + " 'state[Create].trigger': 'PromoteCheck:emxTriggerManager(VPLMtyp/PLMReference)'}},"
                + " 'rule': {'R': {'owner.revoke': 'TRUE', 'owner.login': 'FALSE', 'owner.key': 'k', 'owner.filter': 'VPLMatt/PLMEntity/V_x==1'}},"
                + " 'expression': {'E': {'value': 'type==VPLMtyp/PLMReference'}, 'Same': {'value': 'type==VPLMtyp/VPMSemanticRelation'}},"
                + " 'form': {'F': {'field.number': ['1', '2'], 'field.expressiontype': ['bus', 'relationship'],"
                + " 'field.expression': ['attribute[VPLMatt/PLMEntity/V_A]', 'attribute[VPLMatt/PLMEntity/V_B]'],"
                + " 'field.setting[Access Expression]': ['FALSE', 'TRUE'], 'field.setting[Access Expression].value': 'VPLMtyp/X',"
                + " 'field.setting[Admin Type]': ['FALSE', 'FALSE']}},"
                + " 'table': {'T': {'column.number': '1', 'column.expressiontype': 'bus', 'column.expression': 'VPLMatt/PLMEntity/V_A'}},"
                + " 'query': {'Q': {'user': 'creator', 'type': 'VPLMtyp/PLMReference', 'name': '*', 'revision': '*', 'where': ''}},"
                + " 'menu': {'VPLMtyp/M': {}}, 'command': {'C': {'href': 'emx.jsp?type=VPLMrel/PLMInstance'}},"
                + " 'type': {'VPLMtyp/PLMReference': {'immediatetrigger': 'ModifyAction:emxTriggerManager(VPLMatt/PLMEntity/V_Name)'}},"
                + " 'relationship': {'VPLMrel/PLMInstance': {'immediatetrigger': 'CreateCheck:emxTriggerManager(VPLMatt/PLMEntity/V_Name)'}}}}");
        Path out = dir.resolve("orders.mql");
        // -o names the file that receives the MQL orders; the report goes to the captured output.
        String report = kernel.mql("exec prog NewNamingImpactHelper -o $1", out.toString());
        // The report has one warning and no error, so the result is 0. The warning row gives V_x
        // with both candidate names, PLMEntity.V_x and PLMInstance.V_x.
        assertTrue(report.startsWith("\n# 1 WARNINGS:\n") && report.endsWith("\n# NO ERROR\n0"), report);
        assertTrue(report.contains("#   VPLMatt/PLMEntity/V_x                          PLMEntity.V_x                                  PLMInstance.V_x\n"), report);
        String orders = Files.readString(out);
        // Orders drop the VPLMtyp/ and VPLMrel/ prefixes and turn VPLMatt/PLMEntity/ names into
        // PLMEntity. or PLMInstance. names depending on where each is used. Each order is checked
        // as a whole line.
        for (String order : List.of("mod policy \"P\" allstate public filter \"PLMEntity.V_Name==x\" ;",
                "mod policy \"P\" state \"Create\" add trigger Promote Check \"emxTriggerManager\" input \"PLMReference\" ;",
                "mod rule \"R\" revoke owner key \"k\" filter \"PLMInstance.V_x==1\" ;",
                "mod expression \"E\" value \"type==PLMReference\" ;",
                "mod form \"F\" field modify 1 select \"attribute[PLMEntity.V_A]\" ;",
                "mod form \"F\" field modify 2 select \"attribute[PLMInstance.V_B]\" ;",
                "mod form \"F\" field modify \"2\" add setting \"Access Expression\" \"X\" ;",
                "mod table \"T\" system column modify 1 bus \"PLMEntity.V_A\" ;",
                "mod query \"Q\" user \"creator\" businessobject \"PLMReference\" \"*\" \"*\" ;",
                "mod menu \"VPLMtyp/M\" name \"M\" ;", "mod command \"C\" href \"emx.jsp?type=PLMInstance\" ;",
                "mod type \"VPLMtyp/PLMReference\" add trigger Modify Action \"emxTriggerManager\" input \"PLMEntity.V_Name\" ;",
                "mod relationship \"VPLMrel/PLMInstance\" add trigger Create Check \"emxTriggerManager\" input \"PLMInstance.V_Name\" ;",
                "mod businessobject \"eService Trigger Program Parameters\" \"VPLMtyp/PLMReference\" \"ModifyAction\""
                        + " \"eService Program Argument 2\" \"PLMEntity.V_Name\" ;",
                "mod businessobject \"eService Trigger Program Parameters\" \"VPLMtyp/PLMReference\" \"ModifyAction\""
                        + " name \"PLMReference\" revision \"ModifyAction\" ;",
                "mod businessobject \"Notification\" \"n1\" \"A\" \"Body Text\" \"Hi PLMReference\" ;")) {
            assertTrue(orders.contains("\n" + order + "\n"), order + " in\n" + orders);
        }
        // Expression Same gets no order.
        assertFalse(orders.contains("\"Same\""), orders);
        // The file must have exactly 16 lines that begin with "# current ", the same count as the
        // orders listed above.
        assertEquals(16, orders.split("\n# current ").length - 1, orders);
    }

    @Test
    void newNamingImpactHelperReportsAnUnreadableTriggerAsAnError() throws Exception {
        // A type trigger text that cannot be parsed counts as an error, the type is skipped, and
        // the result is 1.
        Kernel kernel = new Kernel(dir, "{'admin': {'type': {'T': {'immediatetrigger': 'not a trigger'}}}}");
        String report = kernel.mql("exec prog NewNamingImpactHelper");
        assertTrue(report.endsWith("# 1 ERRORS:\n# ERROR[1/1]: cannot process type \"T\": cannot parse trigger definition"
                + " \"not a trigger\" - skipping...\n1"), report);
    }
}
