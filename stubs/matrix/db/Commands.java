// Stand-in for the ENOVIA kernel (see README): the MQL commands that the programs send, run on the
// in-memory database, and "execute program", which runs a JPO as the kernel does.
package matrix.db;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

/**
 * Splits an MQL command string into tokens and replaces each $N token with argument N, then
 * dispatches on the first keyword to read or change the in-memory Database, holding its lock for
 * every command except "execute". Listing commands first gather their clauses (select, where,
 * limit, dump, tcl, recordsep, output) into this object's fields and collect the matching items.
 * They then render those items as plain, dump or Tcl-braced text, which is either returned or
 * written to a file. "execute program" loads NAME_mxJPO by reflection, builds it with a (Context,
 * String[]) constructor or else a no-argument one, and returns what mxMain returns as a string.
 * run builds a new instance for each command, so the clause fields never carry over between
 * commands.
 */
final class Commands {
    private static final Map<String, String> SHORT_FORMS = Map.of("del", "delete", "mod", "modify", "prog",
            "program", "bus", "businessobject", "exec", "execute");
    private static final Set<String> OUTPUT_CLAUSES = Set.of("dump", "recordsep", "tcl", "output");
    private static final Set<String> CLAUSES = Set.of("select", "where", "limit", "dump", "recordsep", "tcl",
            "output");

    /** One object of a listing: its line without selects, its selectables, the values shown before them. */
    private record Item(String name, Function<String, List<String>> values, List<String> prefix) {
    }

    private final Context context;
    private final Database database;
    private final List<String> tokens;
    private final Map<String, String> patterns = new LinkedHashMap<>();
    private final List<String> selects = new ArrayList<>();
    private String where;
    private String separator = ",";
    private String recordSeparator = "\n";
    private String outputFile;
    private boolean dump;
    private boolean tcl;
    private int limit = Integer.MAX_VALUE;

    private Commands(Context context, List<String> tokens) {
        this.context = context;
        this.database = context.database;
        this.tokens = tokens;
    }

    static String run(Context context, String command, String[] args) throws MatrixException {
        Commands commands = new Commands(context, tokenize(command, args));
        if (commands.tokens.isEmpty()) {
            return "";
        }
        if (commands.word(0).equals("execute")) {
            return commands.executeProgram();
        }
        synchronized (context.database) {
            return commands.run();
        }
    }

    /**
     * Blanks split, quotes group (and are dropped), [...] keeps its blanks, a trailing ';' is dropped;
     * then a token $N becomes argument N.
     */
    static List<String> tokenize(String command, String[] args) {
        String text = command.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        List<String> tokens = new ArrayList<>();
        StringBuilder token = null;
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (depth == 0 && Character.isWhitespace(c)) {
                if (token != null) {
                    tokens.add(token.toString());
                }
                token = null;
                continue;
            }
            token = token == null ? new StringBuilder() : token;
            if (depth == 0 && (c == '\'' || c == '"')) {
                int end = text.indexOf(c, i + 1);
                end = end < 0 ? text.length() : end;
                token.append(text, i + 1, end);
                i = end;
            } else {
                depth += c == '[' ? 1 : c == ']' ? -1 : 0;
                token.append(c);
            }
        }
        if (token != null) {
            tokens.add(token.toString());
        }
        for (int i = 0; i < tokens.size(); i++) {
            String argument = tokens.get(i);
            if (argument.matches("\\$[1-9][0-9]*") && Integer.parseInt(argument.substring(1)) <= args.length) {
                tokens.set(i, args[Integer.parseInt(argument.substring(1)) - 1]);
            }
        }
        return tokens;
    }

    private String token(int index) {
        return tokens.get(index);
    }

    /** A keyword: in lower case, short forms made long. */
    private String word(int index) {
        String word = index < tokens.size() ? token(index).toLowerCase() : "";
        return SHORT_FORMS.getOrDefault(word, word);
    }

    private String run() throws MatrixException {
        String kind = word(1);
        switch (word(0)) {
        case "add":
            return kind.equals("businessobject") ? addBusinessObject() : addAdmin(kind);
        case "modify":
            return kind.equals("businessobject") ? modifyBusinessObject() : change(existing(kind), 3);
        case "delete":
            existing(kind);
            database.admin(kind).remove(token(2));
            return "";
        case "enable":
        case "disable":
            existing(kind).put("enabled", word(0).equals("enable") ? "TRUE" : "FALSE");
            return "";
        case "list":
            return kind.equals("query") ? listQueries() : listAdmin(kind);
        case "print":
            return kind.equals("trace") ? printTrace() : printAdmin(kind);
        case "temp":
            return tempQueryBusinessObjects();
        case "query":
            return queryConnections();
        case "transition":
            return copyAttribute(token(3), token(5));
        case "trace":
            database.trace().remove(token(2));
            if (word(3).equals("on")) {
                database.trace().add(token(2));
            }
            return "";
        case "set":
            database.environment().put(token(tokens.size() - 2), token(tokens.size() - 1));
            return "";
        default:
            throw new MatrixException("unknown command: " + String.join(" ", tokens));
        }
    }

    // ---- admin objects

    private Map<String, Object> existing(String kind) throws MatrixException {
        Map<String, Object> record = database.admin(kind).get(token(2));
        if (record == null) {
            throw new MatrixException(kind + " " + token(2) + " does not exist");
        }
        return record;
    }

    private String addAdmin(String kind) throws MatrixException {
        if (database.admin(kind).containsKey(token(2))) {
            throw new MatrixException(kind + " " + token(2) + " already exists");
        }
        Map<String, Object> record = new LinkedHashMap<>();
        database.admin(kind).put(token(2), record);
        return change(record, 3);
    }

    /** Applies the clauses from index p to an admin object named by token 2. */
    private String change(Map<String, Object> record, int p) throws MatrixException {
        while (p < tokens.size()) {
            String word = word(p++);
            switch (word) {
            case "property":
                record.put("property[" + token(p) + "].value", token(p + 2));
                p += 3;
                break;
            case "file":
                try {
                    record.put("code", Files.readString(java.nio.file.Path.of(token(p++))));
                } catch (IOException e) {
                    throw new MatrixException("cannot read " + token(p - 1) + ": " + e);
                }
                break;
            case "add":
            case "rem":
            case "remove":
                List<String> values = new ArrayList<>(Database.strings(record.get(token(p))));
                if (word.equals("add")) {
                    values.add(token(p + 1));
                } else {
                    values.remove(token(p + 1));
                }
                record.put(token(p), values);
                p += 2;
                break;
            case "pathvault":
                record.put("pathvault.name", "PathVault_" + token(2));
                break;
            case "pathvaulttablespace":
            case "pathvaultindexspace":
                record.put("pathvault." + word.substring("pathvault".length()), token(p++));
                break;
            default:
                record.put(word, token(p++));
            }
        }
        return "";
    }

    private String listAdmin(String kind) throws MatrixException {
        int p = 2;
        if (kind.equals("table") && word(p).equals("system")) {
            p++;
        }
        String pattern = p < tokens.size() && !CLAUSES.contains(word(p)) ? token(p++) : "*";
        clauses(p);
        List<Item> items = new ArrayList<>();
        for (String name : database.admin(kind).keySet()) {
            Function<String, List<String>> values = select -> database.adminValues(kind, name, select);
            if (Where.matches(pattern, name) && Where.test(where, values)) {
                items.add(new Item(name, values, List.of()));
            }
        }
        return render(items);
    }

    private String printAdmin(String kind) throws MatrixException {
        existing(kind);
        clauses(3);
        return render(List.of(new Item(token(2), select -> database.adminValues(kind, token(2), select), List.of())));
    }

    private String printTrace() {
        return database.trace().stream().map(type -> "trace type = " + type).collect(Collectors.joining("\n"));
    }

    /** list query user USER NAME select ... : each query in the Tcl shape that the programs read. */
    private String listQueries() throws MatrixException {
        String user = token(3);
        String pattern = token(4);
        clauses(5);
        List<String> lines = new ArrayList<>();
        database.admin("query").forEach((name, record) -> {
            if (Where.matches(pattern, name) && Where.matches(user, String.valueOf(record.get("user")))) {
                StringBuilder line = new StringBuilder("{{query} {" + escape(name) + "}");
                for (String select : selects) {
                    String value = escape(String.join(" ", database.adminValues("query", name, select)));
                    line.append(select.equals("user") ? " {{user} {{user} {" + value + "}}}"
                            : " {{" + escape(select) + "} {{" + value + "}}}");
                }
                lines.add(line.append("}").toString());
            }
        });
        return String.join("\n", lines);
    }

    // ---- business objects and connections

    private String addBusinessObject() throws MatrixException {
        String policy = null;
        String vault = context.getVault();
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (int p = 5; p + 1 < tokens.size(); p += 2) {
            if (word(p).equals("policy")) {
                policy = token(p + 1);
            } else if (word(p).equals("vault")) {
                vault = token(p + 1);
            } else {
                attributes.put(token(p), token(p + 1));
            }
        }
        database.createBus(token(2), token(3), token(4), vault, policy, attributes);
        return "";
    }

    private String modifyBusinessObject() throws MatrixException {
        Map<String, Object> record = database.bus(token(2), token(3), token(4));
        if (record == null) {
            throw new MatrixException("business object " + token(2) + " " + token(3) + " " + token(4)
                    + " does not exist");
        }
        Map<String, Object> attributes = Database.child(record, "attribute", new LinkedHashMap<>());
        for (int p = 5; p + 1 < tokens.size(); p += 2) {
            attributes.put(token(p), token(p + 1));
        }
        return "";
    }

    private String copyAttribute(String from, String to) throws MatrixException {
        for (String name : new String[] { from, to }) {
            if (!database.admin("attribute").containsKey(name)) {
                throw new MatrixException("attribute " + name + " does not exist");
            }
        }
        for (String kind : new String[] { Database.BUS, Database.RELS }) {
            for (Map<String, Object> record : database.records(kind)) {
                if (record.get("attribute") instanceof Map<?, ?> attributes && attributes.containsKey(from)) {
                    Database.<Map<String, Object>>child(record, "attribute", null).put(to, attributes.get(from));
                }
            }
        }
        return "";
    }

    private String tempQueryBusinessObjects() throws MatrixException {
        patterns.put("type", token(3));
        patterns.put("name", token(4));
        patterns.put("revision", token(5));
        clauses(6);
        List<Item> items = new ArrayList<>();
        for (Map<String, Object> record : database.find(Database.BUS, patterns, where)) {
            List<String> tnr = List.of((String) record.get("type"), (String) record.get("name"),
                    (String) record.get("revision"));
            items.add(new Item(String.join(" ", tnr), select -> database.values(Database.BUS, record, select), tnr));
        }
        return render(items);
    }

    private String queryConnections() throws MatrixException {
        clauses(2);
        List<Item> items = new ArrayList<>();
        for (Map<String, Object> record : database.find(Database.RELS, patterns, where)) {
            items.add(new Item(record.get("type") + " " + record.get("id"),
                    select -> database.values(Database.RELS, record, select), List.of()));
        }
        return render(items);
    }

    // ---- clauses and output

    private void clauses(int p) throws MatrixException {
        while (p < tokens.size()) {
            String word = word(p++);
            switch (word) {
            case "select":
                while (p < tokens.size() && !OUTPUT_CLAUSES.contains(word(p))) {
                    selects.add(token(p++));
                }
                break;
            case "dump":
                dump = true;
                if (p < tokens.size() && !OUTPUT_CLAUSES.contains(word(p))) {
                    separator = token(p++);
                }
                break;
            case "tcl":
                tcl = true;
                break;
            case "recordsep":
                recordSeparator = token(p++);
                break;
            case "output":
                outputFile = token(p++);
                break;
            case "where":
                where = token(p++);
                break;
            case "limit":
                limit = Integer.parseInt(token(p++));
                break;
            case "type":
            case "vault":
                patterns.put(word, token(p++));
                break;
            default:
                throw new MatrixException("unexpected '" + token(p - 1) + "' in: " + String.join(" ", tokens));
            }
        }
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
    }

    private String render(List<Item> items) throws MatrixException {
        List<String> lines = new ArrayList<>();
        for (Item item : items.subList(0, Math.min(limit, items.size()))) {
            List<List<String>> columns = new ArrayList<>();
            item.prefix().forEach(value -> columns.add(List.of(value)));
            selects.forEach(select -> columns.add(item.values().apply(select)));
            if (columns.isEmpty()) {
                lines.add(item.name());
            } else if (tcl) {
                lines.add(columns.stream()
                        .map(values -> values.isEmpty() ? "{{}}"
                                : values.stream().map(value -> "{" + escape(value) + "}")
                                        .collect(Collectors.joining(" ", "{", "}")))
                        .collect(Collectors.joining(" ", "{", "}")));
            } else if (dump) {
                lines.add(columns.stream().flatMap(List::stream).collect(Collectors.joining(separator)));
            } else {
                StringBuilder line = new StringBuilder(item.name());
                selects.forEach(select -> item.values().apply(select)
                        .forEach(value -> line.append("\n    ").append(select).append(" = ").append(value)));
                lines.add(line.toString());
            }
        }
        String text = String.join(tcl ? "\n" : recordSeparator, lines);
        if (outputFile == null) {
            return text;
        }
        try {
            Files.writeString(java.nio.file.Path.of(outputFile), text);
            return "";
        } catch (IOException e) {
            throw new MatrixException("cannot write " + outputFile + ": " + e);
        }
    }

    // ---- programs

    /** execute program NAME ARGS...: creates NAME_mxJPO as the kernel does and runs its mxMain. */
    private String executeProgram() throws MatrixException {
        String[] args = tokens.subList(3, tokens.size()).toArray(new String[0]);
        try {
            Class<?> type = Class.forName(token(2) + "_mxJPO");
            Method main = type.getMethod("mxMain", Context.class, String[].class);
            Object program;
            try {
                program = type.getConstructor(Context.class, String[].class).newInstance(context, args);
            } catch (NoSuchMethodException noContextConstructor) {
                program = type.getConstructor().newInstance();
            }
            Object returned = main.invoke(program, context, args);
            return returned == null ? "" : returned.toString();
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new MatrixException("program " + token(2) + " does not exist");
        } catch (InvocationTargetException e) {
            throw new MatrixException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new MatrixException(e.toString());
        }
    }
}
