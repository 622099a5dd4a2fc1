// Stand-in for the ENOVIA kernel API (see README): the program's output, written to standard output.
package matrix.db;

import java.io.Writer;

public class MatrixWriter extends Writer {
    public MatrixWriter(Context context) {
    }

    @Override
    public void write(char[] text, int offset, int length) {
        System.out.print(new String(text, offset, length));
    }

    @Override
    public void flush() {
        System.out.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
