/*
 * Loads the asset named "resources", a comma-separated list, into a map keyed by its first field.
 * Each usable line gives a name, a compressed size and an uncompressed size.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ResourcesCSVParser {
	public static Map<String, ResourceCSVEntry> parse(Context context) {
		Map<String, ResourceCSVEntry> result = new HashMap<String, ResourceCSVEntry>();
		BufferedReader reader = null;
		try {
			// No charset is given, so the platform default charset decodes the file.
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("resources")));
			String line = null;
	        while ((line = reader.readLine()) != null) {
	            String[] entry = line.split(",");
	            // Lines with fewer than three fields, such as blank lines, are skipped, and any
	            // extra fields are ignored. A non-numeric size throws NumberFormatException. When
	            // a name appears twice, the later line replaces the earlier one.
	            if(entry.length > 2) {
	            	result.put(entry[0], new ResourceCSVEntry(entry[0], Integer.parseInt(entry[1]), Integer.parseInt(entry[2])));
	            }
	        }			
		} catch (IOException e) {
			// A read failure is rethrown as an unchecked exception, so callers get either a full
			// map or an exception.
			throw new RuntimeException("ResourcesCSVParser failed", e);
		} finally {
			if(reader != null) {
				// A failure while closing is ignored, so entries that were already read are still
				// returned.
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
        return result;
	}
	
	static class ResourceCSVEntry {
		final String zipName;
		final int zipSize;
		final int uncompressedSize;
		
		public ResourceCSVEntry(String zipName, int zipSize, int uncompressedSize) {
			super();
			this.zipName = zipName;
			this.zipSize = zipSize;
			this.uncompressedSize = uncompressedSize;
		}
	}
}
