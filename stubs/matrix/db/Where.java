// Stand-in for the ENOVIA kernel (see README): name patterns, where clauses and the comparison of
// values as dates, numbers or text.
package matrix.db;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

final class Where {
    static final String DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";
    private static final String[] OPERATORS = { "==", "!=", "<=", ">=", "<", ">" };

    private final String text;
    private final Function<String, List<String>> values;
    private int pos;

    private Where(String text, Function<String, List<String>> values) {
        this.text = text;
        this.values = values;
    }

    /** True when the value matches the pattern: '*' and '?' wildcards, comma-separated alternatives. */
    static boolean matches(String pattern, String value) {
        for (String alternative : pattern.split(",")) {
            StringBuilder regex = new StringBuilder();
            for (char c : alternative.trim().toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            if (value.matches(regex.toString())) {
                return true;
            }
        }
        return false;
    }

    /** Compares two values as dates when both are dates, as numbers when both are numbers, else as text. */
    static int compare(String left, String right) {
        Date leftDate = date(left);
        Date rightDate = date(right);
        if (leftDate != null && rightDate != null) {
            return leftDate.compareTo(rightDate);
        }
        try {
            return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
        } catch (NumberFormatException notNumbers) {
            return left.compareTo(right);
        }
    }

    private static Date date(String value) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value.trim(), position);
        return position.getIndex() == value.trim().length() ? date : null;
    }

    /** True when the where clause holds for the object whose selectables the function gives. */
    static boolean test(String where, Function<String, List<String>> values) throws MatrixException {
        if (where == null || where.isBlank()) {
            return true;
        }
        Where parser = new Where(where, values);
        boolean result = parser.or();
        parser.skipBlanks();
        if (parser.pos < where.length()) {
            throw new MatrixException("invalid where clause: " + where);
        }
        return result;
    }

    private boolean or() throws MatrixException {
        boolean result = and();
        while (keyword("||") || keyword("OR")) {
            result = and() | result;
        }
        return result;
    }

    private boolean and() throws MatrixException {
        boolean result = term();
        while (keyword("&&") || keyword("AND")) {
            result = term() & result;
        }
        return result;
    }

    private boolean term() throws MatrixException {
        if (keyword("(")) {
            boolean result = or();
            if (!keyword(")")) {
                throw new MatrixException("missing ) in where clause: " + text);
            }
            return result;
        }
        String select = operand();
        String operator = null;
        // Only these six comparison operators are parsed in this stub, while MQL where clauses
        // also have match operators such as ~~.
        for (String candidate : OPERATORS) {
            if (operator == null && keyword(candidate)) {
                operator = candidate;
            }
        }
        List<String> selected = values.apply(select);
        if (operator == null) {
            return selected.stream().anyMatch("TRUE"::equalsIgnoreCase);
        }
        String literal = operand();
        for (String value : selected.isEmpty() ? List.of("") : selected) {
            int order = compare(value, literal);
            boolean holds = operator.equals("==") ? order == 0 : operator.equals("!=") ? order != 0
                    : operator.equals("<") ? order < 0 : operator.equals("<=") ? order <= 0
                    : operator.equals(">") ? order > 0 : order >= 0;
            if (holds) {
                return true;
            }
        }
        return false;
    }

    private void skipBlanks() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean keyword(String word) {
        skipBlanks();
        boolean isWord = Character.isLetter(word.charAt(0));
        if (!text.regionMatches(isWord, pos, word, 0, word.length())) {
            return false;
        }
        int end = pos + word.length();
        if (isWord && end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '(') {
            return false;
        }
        pos = end;
        return true;
    }

    private String operand() throws MatrixException {
        skipBlanks();
        if (pos < text.length() && (text.charAt(pos) == '\'' || text.charAt(pos) == '"')) {
            int end = text.indexOf(text.charAt(pos), pos + 1);
            if (end < 0) {
                throw new MatrixException("unclosed quote in where clause: " + text);
            }
            String literal = text.substring(pos + 1, end);
            pos = end + 1;
            return literal;
        }
        int start = pos;
        int depth = 0;
        while (pos < text.length() && !(depth == 0 && atOperatorOrEnd())) {
            char c = text.charAt(pos++);
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
        }
        return text.substring(start, pos).trim();
    }

    private boolean atOperatorOrEnd() {
        char c = text.charAt(pos);
        if (c == ')' || c == '=' || c == '!' || c == '<' || c == '>' || text.startsWith("&&", pos)
                || text.startsWith("||", pos)) {
            return true;
        }
        return pos > 0 && Character.isWhitespace(text.charAt(pos - 1))
                && (text.regionMatches(true, pos, "AND", 0, 3) || text.regionMatches(true, pos, "OR", 0, 2))
                && wordEndsAt(pos + (Character.toUpperCase(c) == 'A' ? 3 : 2));
    }

    private boolean wordEndsAt(int end) {
        return end < text.length() && (Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '(');
    }
}
