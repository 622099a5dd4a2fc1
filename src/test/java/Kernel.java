import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import matrix.db.Context;
import matrix.db.MQLCommand;

/** Test helper: a database file (JSON, with ' for "), a session on it, and MQL run as Mql runs it. */
final class Kernel {
    final Path dir;
    private final Path file;
    final Context context;

    Kernel(Path dir, String json) throws Exception {
        this.dir = dir;
        this.file = dir.resolve("database.json");
        // Every ' becomes ", so test JSON cannot hold a literal apostrophe.
        Files.writeString(file, json.replace('\'', '"'));
        this.context = new Context(file.toString());
    }

    /** Runs a command: what it printed on standard output, then its result or "Error: " and its error. */
    String mql(String command, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Restored in finally so a failing command still gives System.out back.
        System.setOut(new PrintStream(printed, true));
        try {
            MQLCommand mql = new MQLCommand();
            boolean done = mql.executeCommand(context, command, args);
            // The result or error follows whatever the program printed, which is why outputs end
            // with the exit value.
            System.out.print(done ? mql.getResult() : "Error: " + mql.getError());
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** The database as written back to its file. */
    JsonObject saved() throws Exception {
        // The file reflects the session only after save, so it is read afterwards.
        context.save();
        try (Reader in = Files.newBufferedReader(file)) {
            return Json.createReader(in).readObject();
        }
    }

    /** The migration status of the marker object with that name, null when there is none. */
    static String markerStatus(JsonObject database, String name) {
        // Takes the first business object with that name; every business object needs a name
        // string.
        return database.getJsonArray("businessobjects").stream().map(o -> o.asJsonObject())
                .filter(o -> o.getString("name").equals(name)).map(o -> o.getJsonObject("attribute")
                        .getString("VPLMsys/MigrationStatus")).findFirst().orElse(null);
    }

    Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }
}
