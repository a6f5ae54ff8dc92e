/*
 * Loads a UTF-8 text resource into a table of up to 150 lines and serves them by index. The
 * constructor reads everything at once through readStrings, which calls readLine once per entry;
 * getString only looks up the stored array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StringTable {

  private String[] strings;

  public StringTable(String path){
    InputStream IS;
    strings=new String[150];

    IS=strings.getClass().getResourceAsStream(path);

    // Leemos tantas lineas como entradas, con un buffer de 350 caracteres
    strings = readStrings(strings, IS, 350, strings.length);

  }

//******************************************
//              MÉTODOS
//******************************************

 // Lee las lineas del recurso de textos
    private static String[] readStrings(String[] objetive, InputStream IS, int maxChars, int lineasAleer){
            try{
                Reader reader = new InputStreamReader(IS, "UTF-8");
                char[] temp = new char[maxChars];
                // The array is replaced only after the reader opens; if opening throws, the
                // caller's array of nulls is returned.
                objetive=new String[lineasAleer];
                try {
                    for(int n=0; n<lineasAleer; n++){
                        objetive[n] = readLine(reader, temp);
                        if(n==7)
                          System.out.println("string loaded from res file -> "+objetive[n]);
                    }   
                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    try{ reader.close(); }catch (Exception e){}
                }
                return objetive;
            }catch(Exception e){ }
            return objetive;
    }
    
    private static String readLine(Reader input, char[] buffer){
      String result=null;
      try{
          int ch=0;
          int offset=0;
          boolean salir=true;
          // Reads one character at a time until a line feed or end of stream; carriage returns are
          // dropped so CRLF files yield the same strings.
          while(salir){
              ch = input.read();
              if(ch!='\n' && ch!=-1){
                if(ch!='\r')
                  buffer[offset++] = (char) ch;
              }else
                salir=false;
          }
          // Empty lines and reads past the end both give null, so entries after the last line are
          // null; a line longer than the buffer ends in a caught exception and null.
          if(offset==0) // Linea vacia o fin del fichero
              result=null;
          else
              result=new String(buffer,0,offset);
      }catch(Exception e){
          e.printStackTrace();
      }
      return result;
    }
    
    

//******************************************
//           ::->PÚBLICOS
//******************************************

//*****************
//     ::->GET
//*****************
    final public String getString(int pos){
      // Out-of-range indexes return an error message instead of throwing, while an in-range empty
      // entry returns null.
      if(pos>=0 && pos<strings.length)
        return strings[pos];
      return "error al leer linea "+pos;
    }

}
