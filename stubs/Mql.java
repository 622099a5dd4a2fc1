// Stand-in for the platform's mql shell (see README): Mql DATABASE.json [SCRIPT] runs each command
// of SCRIPT (or of standard input), one a line, on the database, prints each result on standard
// output and each error on standard error, then writes the database back to its file.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import matrix.db.Context;
import matrix.db.MQLCommand;

public final class Mql {
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: Mql DATABASE.json [SCRIPT]");
            System.exit(2);
        }
        Context context = new Context(args[0]);
        try (BufferedReader script = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]))
                : new BufferedReader(new InputStreamReader(System.in))) {
            for (String line = script.readLine(); line != null; line = script.readLine()) {
                MQLCommand command = new MQLCommand();
                if (line.isBlank()) {
                    continue;
                }
                if (command.executeCommand(context, line)) {
                    if (!command.getResult().isEmpty()) {
                        System.out.println(command.getResult());
                    }
                } else {
                    System.out.flush();
                    System.err.println("Error: " + command.getError());
                }
            }
        } finally {
            context.save();
        }
    }
}
