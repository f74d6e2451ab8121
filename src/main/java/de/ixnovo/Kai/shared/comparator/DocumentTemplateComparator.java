/*
 * Orders DocumentTemplate objects by Doctype first. Within one Doctype the rule depends on the
 * type: STANDARD templates are ordered by Templateid, and all others by Name, then Filename (both
 * ignoring case), then Templateid.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.shared.enumeration.DocumentType;

import java.util.Comparator;

public class DocumentTemplateComparator implements Comparator {

	private static DocumentTemplateComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((DocumentTemplate)o1, (DocumentTemplate)o2);
	}

	private DocumentTemplateComparator() {
		
	}
	
	public int compare(DocumentTemplate template1, DocumentTemplate template2) {
		if (template1==null)
			return -1;
		if (template2==null)
			return 1;

		// Uses a reference check. When the two Doctype values are not the same object, their
		// compareTo decides and no further key is used.
		if (template1.getDoctype() != template2.getDoctype())
			return template1.getDoctype().compareTo(template2.getDoctype());
		// Reached only when both templates share a Doctype, so checking template1 alone picks the
		// rule for both.
		if (template1.getDoctype() == DocumentType.STANDARD)
			return template1.getTemplateid().compareTo(template2.getTemplateid());
		else {
			// Case is ignored, so names "abc" and "ABC" are equal here and Filename decides.
			int result = template1.getName().compareToIgnoreCase(template2.getName());
			if (result == 0) {
				result = template1.getFilename().compareToIgnoreCase(template2.getFilename());
				if (result == 0)
					result = template1.getTemplateid().compareTo(template2.getTemplateid());
			}
			return result;
		}
	}

	public static synchronized DocumentTemplateComparator getInstance() {
		if (instance == null) {
			instance = new DocumentTemplateComparator();
		}
		return instance;
	}
}
