/*
 * Writes a one-line file into a temporary directory and reads it with CSVReader2. The test checks
 * that only ';' splits fields and that other punctuation stays inside the values.
 */
package de.ixnovo.Kai.filterCtrl.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVReader2Test {

	@Test
	void sonderzeichenBleibenImWert(@TempDir Path dir) throws Exception {
		// GDPdU-Tabellendatei: nur ';' trennt, '_', '[', ']' und '|' gehören zum Wert
		Path datei = dir.resolve("anlagen.txt");
		Files.writeString(datei, "0815_A;Raum [2];Tisch|Stuhl\n", StandardCharsets.ISO_8859_1);
		CSVReader2 reader = new CSVReader2();
		reader.setCharset(StandardCharsets.ISO_8859_1);
		// Column names are given in file order, and each value in the record is keyed by the name
		// at its position.
		reader.open(null, datei, new String[] { "nummer", "raum", "bez" });
		try {
			// Map equality ignores order, so only the names and values are compared.
			assertEquals(Map.of("nummer", "0815_A", "raum", "Raum [2]", "bez", "Tisch|Stuhl"), reader.getNextRecord());
		} finally {
			reader.close();
		}
	}
}
