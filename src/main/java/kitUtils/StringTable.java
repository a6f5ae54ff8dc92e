/*
 * Loads a UTF-8 text resource into at most 150 lines and serves them by index. readLine strips
 * carriage returns and ends a line at a newline or end of stream. getString returns the stored
 * line, which is null for empty or missing lines, or an error string for an index out of range.
 */
package kitUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StringTable {
    private String[] lines = new String[150];

    public StringTable(String path) {
        // carga las líneas desde un archivo de recursos
        InputStream is = lines.getClass().getResourceAsStream(path);
        // Each line is read into a 350-char buffer. A longer line throws inside readLine and comes
        // back null, and its remaining chars are read as the next line.
        this.lines = readLines(this.lines, is, 350, this.lines.length);
    }

    /**
     * If the stream is null, creating the reader throws and the caller's original array, all
     * nulls, is returned.
     */
    private static String[] readLines(String[] lines, InputStream inputStream, int bufferSize, int lineCount) {
        try {
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            char[] buffer = new char[bufferSize];
            lines = new String[lineCount];
            try {
                for (int i = 0; i < lineCount; ++i) {
                    lines[i] = readLine(reader, buffer);
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return lines;
    }

    private static String readLine(Reader r, char[] b) throws IOException {

        String string = null;
        try {
            boolean endOfLine = false;
            int length = 0;
            while (!endOfLine) {
                int val = r.read();
                if ((val == '\n') || (val == -1)) {
                    endOfLine = true;
                    break;
                }
                if (val != '\r') {
                    b[length++] = (char) val;
                }
            }

            // An empty line and end of stream both give null, so every entry after the end of the
            // file is null.
            if (length == 0) {
                string = null;
            } else {
                string = new String(b, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Any method other than 0, or an index outside 0 to 149, gives the error string instead of
     * throwing.
     */
    private String getLine(int index, int method) {
        switch (method) {
            case 0:
                if (index > -1 && index < this.lines.length) {
                    return this.lines[index];
                }
        }
        return "error al leer linea " + index;
    }

    public final String getString(int index) {
        return getLine(index, 0);
    }
}
