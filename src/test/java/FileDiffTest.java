/*
 * Checks FileDiff's result codes through Kernel.mql: 0 for files with equal content, 1 for
 * different content, 2 when only one file is given. The execute program spelling with a trailing
 * semicolon works too.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDiffTest {
    @TempDir
    Path dir;

    @Test
    void givesZeroForEqualOneForDifferentTwoForWrongArgumentCount() throws Exception {
        Kernel kernel = new Kernel(dir, "{}");
        String a = kernel.file("a.txt", "same\n").toString();
        String b = kernel.file("b.txt", "same\n").toString();
        String c = kernel.file("c.txt", "other\n").toString();
        assertEquals("0", kernel.mql("exec prog FileDiff $1 $2", a, b));
        assertEquals("1", kernel.mql("execute program FileDiff $1 $2;", a, c));
        assertEquals("2", kernel.mql("exec prog FileDiff $1", a));
    }
}
