// Stand-in for the ENOVIA kernel (see README): the database, held in memory as the maps, lists and
// strings of its JSON file, with the selectables and queries that the programs use.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

/**
 * Holds the JSON database file in memory as nested LinkedHashMaps, lists and strings, and gives
 * each business object, connection and path record a physicalid and an id on load when it lacks
 * them. save writes the file back pretty-printed, with every scalar stored as a JSON string. Parts
 * of the tree (records, admin objects, environment, trace, flat tables) are created empty on first
 * access. values resolves selectables on records by following to[]/from[] connections, connection
 * ends, path owners and elements, and attribute defaults. adminValues resolves selectables on
 * admin objects, including derivation and package members, and find filters records by wildcard
 * patterns and a where clause through Where.
 */
final class Database {
    static final String BUS = "businessobjects";
    static final String RELS = "connections";
    static final String PATHS = "paths";

    private final Path file;
    private final Map<String, Object> root;

    private Database(Path file, Map<String, Object> root) {
        this.file = file;
        this.root = root;
        for (String kind : new String[] { BUS, RELS, PATHS }) {
            for (Map<String, Object> record : root.containsKey(kind) ? records(kind) : List.<Map<String, Object>>of()) {
                record.putIfAbsent("physicalid", newId());
                record.putIfAbsent("id", record.get("physicalid"));
            }
        }
    }

    static Database load(String file) throws MatrixException {
        try (Reader in = Files.newBufferedReader(Path.of(file))) {
            return new Database(Path.of(file), map(Json.createReader(in).readObject()));
        } catch (IOException | RuntimeException e) {
            throw new MatrixException("cannot read database " + file + ": " + e);
        }
    }

    synchronized void save() throws MatrixException {
        try (Writer out = Files.newBufferedWriter(file);
                JsonWriter writer = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true))
                        .createWriter(out)) {
            writer.writeObject((JsonObject) json(root));
        } catch (IOException e) {
            throw new MatrixException("cannot write database " + file + ": " + e);
        }
    }

    // ---- JSON to maps and back

    private static Map<String, Object> map(JsonObject object) {
        Map<String, Object> result = new LinkedHashMap<>();
        object.forEach((key, value) -> result.put(key, java(value)));
        return result;
    }

    private static Object java(JsonValue value) {
        switch (value.getValueType()) {
        case OBJECT:
            return map(value.asJsonObject());
        case ARRAY:
            return ((JsonArray) value).stream().map(Database::java).collect(Collectors.toList());
        case STRING:
            return ((JsonString) value).getString();
        default:
            return value.toString();
        }
    }

    @SuppressWarnings("unchecked")
    private static JsonValue json(Object value) {
        if (value instanceof Map) {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            ((Map<String, Object>) value).forEach((key, item) -> builder.add(key, json(item)));
            return builder.build();
        }
        if (value instanceof List) {
            JsonArrayBuilder builder = Json.createArrayBuilder();
            ((List<Object>) value).forEach(item -> builder.add(json(item)));
            return builder.build();
        }
        return Json.createValue(String.valueOf(value));
    }

    // ---- parts of the database

    @SuppressWarnings("unchecked")
    static <T> T child(Map<String, Object> parent, String key, T empty) {
        return (T) parent.computeIfAbsent(key, k -> empty);
    }

    List<Map<String, Object>> records(String kind) {
        return child(root, kind, new ArrayList<>());
    }

    Map<String, Map<String, Object>> admin(String kind) {
        return child(child(root, "admin", new LinkedHashMap<>()), kind, new LinkedHashMap<>());
    }

    Map<String, Object> environment() {
        return child(root, "environment", new LinkedHashMap<>());
    }

    List<String> trace() {
        return child(root, "trace", new ArrayList<>());
    }

    List<Map<String, Object>> flatTable(String name) {
        return child(child(root, "flattable", new LinkedHashMap<>()), name, new ArrayList<>());
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    static String now() {
        return new SimpleDateFormat(Where.DATE_FORMAT, Locale.US).format(new Date());
    }

    synchronized Map<String, Object> byId(String kind, Object id) {
        for (Map<String, Object> record : records(kind)) {
            if (record.get("id").equals(id) || record.get("physicalid").equals(id)) {
                return record;
            }
        }
        return null;
    }

    synchronized Map<String, Object> bus(String type, String name, String revision) {
        for (Map<String, Object> record : records(BUS)) {
            if (type.equals(record.get("type")) && name.equals(record.get("name"))
                    && revision.equals(record.get("revision"))) {
                return record;
            }
        }
        return null;
    }

    synchronized Map<String, Object> createBus(String type, String name, String revision, String vault,
            String policy, Map<String, Object> attributes) throws MatrixException {
        if (bus(type, name, revision) != null) {
            throw new MatrixException("business object " + type + " " + name + " " + revision + " already exists");
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("physicalid", newId());
        record.put("id", record.get("physicalid"));
        record.put("type", type);
        record.put("name", name);
        record.put("revision", revision);
        record.put("vault", vault);
        record.put("policy", policy);
        record.put("attribute", new LinkedHashMap<>(attributes));
        record.put("originated", now());
        record.put("modified", now());
        records(BUS).add(record);
        return record;
    }

    synchronized void remove(String kind, Map<String, Object> record) {
        records(kind).remove(record);
        if (kind.equals(BUS)) {
            Object id = record.get("id");
            records(RELS).removeIf(rel -> id.equals(rel.get("from")) || id.equals(rel.get("to")));
        }
    }

    synchronized void setAttributes(Map<String, Object> record, List<Attribute> attributes) {
        Map<String, Object> values = child(record, "attribute", new LinkedHashMap<>());
        for (Attribute attribute : attributes) {
            values.put(attribute.getName(), attribute.getValue());
        }
    }

    // ---- selectables

    @SuppressWarnings("unchecked")
    static List<String> strings(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof List) {
            return ((List<Object>) value).stream().map(String::valueOf).collect(Collectors.toList());
        }
        return List.of(String.valueOf(value));
    }

    /** The values of a selectable on a business object, connection or path record. */
    @SuppressWarnings("unchecked")
    synchronized List<String> values(String kind, Map<String, Object> record, String select) {
        Object stored = record.get(select);
        if (stored != null && !(stored instanceof Map)) {
            return strings(stored);
        }
        if (select.startsWith("attribute[") && select.endsWith("]")) {
            String name = select.substring("attribute[".length(), select.length() - 1);
            Object value = ((Map<?, ?>) record.getOrDefault("attribute", Map.of())).get(name);
            return strings(value != null ? value : admin("attribute").getOrDefault(name, Map.of()).get("default"));
        }
        int dot = select.indexOf('.');
        String head = dot < 0 ? select : select.substring(0, dot);
        String rest = select.substring(dot + 1);
        if (kind.equals(BUS) && (select.startsWith("to[") || select.startsWith("from["))) {
            int close = select.indexOf(']');
            String end = select.substring(0, select.indexOf('['));
            String type = select.substring(end.length() + 1, close);
            List<String> result = new ArrayList<>();
            for (Map<String, Object> rel : records(RELS)) {
                Object other = rel.get(end);
                if ((record.get("id").equals(other) || record.get("physicalid").equals(other))
                        && type.equals(rel.get("type"))) {
                    result.addAll(values(RELS, rel, select.substring(close + 2)));
                }
            }
            return result;
        }
        if (select.equals("vault") && !kind.equals(BUS)) {
            return values(kind, record, (kind.equals(RELS) ? "from" : "owner") + ".vault");
        }
        if (dot > 0 && (kind.equals(RELS) && (head.equals("from") || head.equals("to"))
                || kind.equals(PATHS) && head.equals("owner"))) {
            Map<String, Object> end = byId(BUS, record.get(head));
            return end == null ? List.of() : values(BUS, end, rest);
        }
        if (dot > 0 && kind.equals(PATHS) && head.equals("element")) {
            List<String> result = new ArrayList<>();
            for (Map<?, ?> element : (List<Map<?, ?>>) record.getOrDefault("elements", List.of())) {
                Map<String, Object> target = byId(BUS, element.get("id"));
                result.addAll(element.containsKey(rest) || target == null ? strings(element.get(rest))
                        : values(BUS, target, rest));
            }
            return result;
        }
        return List.of();
    }

    /** The values of a selectable on an admin object. */
    synchronized List<String> adminValues(String kind, String name, String select) {
        Map<String, Object> record = admin(kind).get(name);
        if (record.containsKey(select)) {
            return strings(record.get(select));
        }
        if (select.equals("name")) {
            return List.of(name);
        }
        if (select.equals("derivative") || select.startsWith("derivative.")) {
            List<String> derivatives = new ArrayList<>();
            addDerivatives(kind, name, derivatives);
            if (select.equals("derivative")) {
                return derivatives;
            }
            List<String> result = new ArrayList<>();
            for (String derivative : derivatives) {
                result.addAll(adminValues(kind, derivative, select.substring("derivative.".length())));
            }
            return result;
        }
        if (select.startsWith("kindof[") && select.endsWith("]")) {
            List<String> parents = List.of(select.substring("kindof[".length(), select.length() - 1).split(","));
            for (String type = name; type != null; type = (String) admin(kind).getOrDefault(type, Map.of()).get("derived")) {
                if (parents.contains(type)) {
                    return List.of("TRUE");
                }
            }
            return List.of("FALSE");
        }
        if (select.equals("member")) {
            List<String> members = new ArrayList<>();
            for (String memberKind : new String[] { "type", "relationship" }) {
                admin(memberKind).forEach((member, memberRecord) -> {
                    if (name.equals(memberRecord.get("package"))) {
                        members.add(memberKind + " " + member);
                    }
                });
            }
            return members;
        }
        return List.of();
    }

    private void addDerivatives(String kind, String name, List<String> derivatives) {
        admin(kind).forEach((child, record) -> {
            if (name.equals(record.get("derived"))) {
                derivatives.add(child);
                addDerivatives(kind, child, derivatives);
            }
        });
    }

    /** The records of a kind whose selectables match the patterns and the where clause, taken now. */
    synchronized List<Map<String, Object>> find(String kind, Map<String, String> patterns, String where)
            throws MatrixException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : records(kind)) {
            boolean matches = true;
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                List<String> values = values(kind, record, pattern.getKey());
                matches &= (values.isEmpty() ? List.of("") : values).stream()
                        .anyMatch(value -> Where.matches(pattern.getValue(), value));
            }
            if (matches && Where.test(where, select -> values(kind, record, select))) {
                result.add(record);
            }
        }
        return result;
    }

    /** The values of each select on a record, in select order. */
    synchronized Map<String, List<String>> select(String kind, Map<String, Object> record, List<String> selects) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (String select : selects) {
            result.put(select, values(kind, record, select));
        }
        return result;
    }
}
