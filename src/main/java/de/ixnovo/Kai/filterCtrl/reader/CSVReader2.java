/*
 * Reads one line per call from the inherited reader and splits it into tokens with a
 * StreamTokenizer. Each token is stored in an insertion-ordered map under the inherited field
 * names, in column order. Tokens beyond those names get generated keys.
 */
package de.ixnovo.Kai.filterCtrl.reader;

import de.ixnovo.Translator.CSVReader;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class CSVReader2 extends CSVReader {

	/**
	 * Double quote delimits quoted fields, and ';' keeps its default ordinary type, so it comes
	 * back as a separator token. Calling ordinaryChars first clears defaults such as number
	 * parsing for digits, '/' as a comment start and single quote as a quote. wordChars then lets
	 * spaces, digits and punctuation stay inside a field: a b;"x;y";12 gives "a b", "x;y" and
	 * "12".
	 */
	private StreamTokenizer createStreamTokenizer(String record) {
		StreamTokenizer st = new StreamTokenizer(new StringReader(record.toString()));
		st.quoteChar('"');
		// das sind alle Sonderzeichen, die als normales Zeichen importiert werden sollen
		st.ordinaryChars(0x21, 0x21);
		st.ordinaryChars(0x20, 0x20);
		st.ordinaryChars(0x23, 0x3a);
		st.ordinaryChars(0x3c, 0x40);
		// und als nächstes definieren wir, dass das wieder worte sind
		st.wordChars(0x21, 0x21);
		st.wordChars(0x20, 0x20);
		st.wordChars(0x23, 0x3a);
		st.wordChars(0x3c, 0x40);
		st.wordChars(0x5b, 0x60);
		st.wordChars(0x7b, 0x7e);
		return st;
	}
		
	public Object getNextRecord() throws IOException {
		record = in.readLine();
		if (record == null)
			return null;
		
		// An empty line also returns null, the same as end of input, while a line of only blanks
		// returns an empty map.
		if ( record.toString().length() > 0 ) {						
			int count;
			
            Map mDaten = new LinkedHashMap();

            count = 0;
            
            if ( record.toString().trim().length()>0 ) { // der Record darf nicht leer sein.
	            StreamTokenizer st = createStreamTokenizer(record.toString());
	            while ( st.nextToken() != StreamTokenizer.TT_EOF ) {
	    			String data = st.sval;
	    			// Extra columns get 1-based keys, so with three field names the fourth token
	    			// is stored as feld4.
	    			if (count < fieldNames.length)
	    				mDaten.put(fieldNames[count], data);
	    			else
	    				mDaten.put("feld"+(count+1), data);
	    			// A separator read here has a null sval, so a;;b stores a, then null, then b,
	    			// without skipping the null field.
	    			if (data != null)	// das folgende Trennzeichen überspringen
	    				st.nextToken(); 
	    			count++;

	            }            
	        }            
			return mDaten;
		}
		return null;
	}
}
