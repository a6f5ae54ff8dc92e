package kitUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Lee textos de los ficheros que le indiquemos
 *
 */
public class TextBuffer {
        /**
         * Fichero donde estan los textos de los menus
         */
        public final int MAIN_FILE=0;

        /**
         * Para guardar los textos leidos de los ficheros
         */
        private String[] lines;

        /**
         * Constructor
         */
        public TextBuffer(String filename){
                // Fixed capacity of 150 lines. Indices past the last line in the file hold null.
                lines = new String[150];

                InputStream in = lines.getClass().getResourceAsStream(filename);
                // 350 is the per-line character buffer size passed to readLines.
                lines=readLines(lines,in,350,lines.length);
        }

        /**
         * Lectura para el character-encoding con UTF-8
         */
        private static String[] readLines(String[] str, InputStream in,int charBuffSize, int num_lines) {
            try {
                        // Decodes as UTF-8. If the stream is null or cannot be opened, the
                        // exception is swallowed and the array passed in, all nulls, is returned.
                        InputStreamReader streamreader = new InputStreamReader(in, "UTF-8");
                        char[] buff = new char[charBuffSize];
                        str = new String[num_lines];
                        try {

                                // Always reads exactly num_lines entries. Once the stream ends,
                                // each further readLine returns null.
                                for (int i = 0; i < num_lines; i++)
                                        str[i] = readLine(streamreader, buff);

                        } finally {
                                try {
                                        streamreader.close();
                                } catch (Exception e) {
                                }

                        }
                } catch (Exception ex) {

                }
                return str;
        }

        /**
         * Reads up to '\n' or the end of the stream and drops '\r', so CRLF files give the same
         * text as LF files. An empty line returns null, not "".
         */
        private static String readLine(Reader reader, char[] buff) {
            String res = null;
            try {
                        boolean notfinish = true;
                        int c, index = 0;
                        while (notfinish)
                                if ((c = reader.read()) == '\n' || c == -1)
                                        notfinish = false;
                                else if (c != '\r')
                                        buff[index++] = (char) c;

                        res = index != 0 ? new String(buff, 0, index) : null;

                } catch (Exception ex) {
                	ex.printStackTrace();
                }
                return res;
        }

        /**
         * Obtener una linea del fichero principal
         *
         * @param nline número de la línea
         * @return el texto de la línea o un aviso si el número no es válido
         */
        public String getMainLine(int nline) {
        	// An out-of-range index returns a warning text instead of null. An index in range can
        	// still return null for an empty or absent line.
        	if (nline > -1 && nline < lines.length) //si el num de la linea de texto es ok
        		return lines[nline];		
        	else //si no abra texto lo indicaremos poniendo un aviso.
        		return "error al leer linea " + nline;
         }

}
