package de.ixnovo.Translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Liest eine CSV-Datei (Trennzeichen ';', Werte optional in '"') satzweise als Map Feldname -> Wert.
 * Werte über die benannten Spalten hinaus heißen feld1, feld2, ... nach ihrer Position.
 */
public class CSVReader {

	protected BufferedReader in;
	protected String record;
	protected String[] fieldNames;

	private Charset charset = Charset.defaultCharset();
	private int recordCount;

	public CSVReader setCharset(Charset charset) {
		this.charset = charset;
		return this;
	}

	public boolean open(Object parent, String file, String[] fieldNames) throws IOException {
		return open(parent, Paths.get(file), fieldNames);
	}

	public boolean open(Object parent, Path file, String[] fieldNames) throws IOException {
		this.fieldNames = fieldNames;
		recordCount = countRecords(file);
		in = Files.newBufferedReader(file, charset);
		return true;
	}

	/**
	 * Mit headline nennt die erste Zeile die Feldnamen.
	 */
	public boolean open(Object parent, Path file, boolean headline) throws IOException {
		open(parent, file, new String[0]);
		if (headline) {
			String line = in.readLine();
			if (line != null) {
				fieldNames = split(line).toArray(new String[0]);
				recordCount--;
			}
		}
		return true;
	}

	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * Nächster Satz als Map, null am Dateiende oder bei einer leeren Zeile.
	 */
	public Object getNextRecord() throws IOException {
		record = in.readLine();
		if (record == null || record.isEmpty())
			return null;
		Map<String, Object> daten = new LinkedHashMap<>();
		List<String> values = split(record);
		for (int i = 0; i < values.size(); i++)
			daten.put(i < fieldNames.length ? fieldNames[i] : "feld" + (i + 1), values.get(i));
		return daten;
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}

	private int countRecords(Path file) throws IOException {
		try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
			return (int) reader.lines().filter(l -> !l.isEmpty()).count();
		}
	}

	/**
	 * Zerlegt eine Zeile an ';' außerhalb von Anführungszeichen; "" steht in Anführungszeichen für ".
	 */
	private static List<String> split(String line) {
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else
					quoted = !quoted;
			} else if (c == ';' && !quoted) {
				values.add(value.toString());
				value.setLength(0);
			} else
				value.append(c);
		}
		values.add(value.toString());
		return values;
	}
}
