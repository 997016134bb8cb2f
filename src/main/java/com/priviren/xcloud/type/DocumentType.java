/*
 * Narrows a file name to one office or text document kind, reusing FileType's suffix parsing and
 * case-insensitive matching.
 */
package com.priviren.xcloud.type;

/**
 * Kind of a document, decided by the suffix of its name. Together the suffixes are those of
 * FileType.DOCUMENT.
 */
public enum DocumentType {
	WORD(new String[] { "doc", "docx" }),
	EXCEL(new String[] { "xls", "xlsx" }),
	PPT(new String[] { "ppt", "pptx" }),
	PDF(new String[] { "pdf" }),
	TXT(new String[] { "txt" });

	private String[] suffixs;

	private DocumentType(String[] suffixs) {
		this.suffixs = suffixs;
	}

	/**
	 * Takes a file name or path, for example "a/Report.DOCX" gives WORD. Returns null for a name
	 * that is no document (FileType.getFileType is not DOCUMENT).
	 */
	public static DocumentType getDocumentType(String fileName) {
		String suffix = FileType.getSuffix(fileName);
		// A null name, a name without a dot or a name ending in a dot gives no suffix, so the
		// search is skipped and null is returned.
		if (suffix != null) {
			// Kinds are searched in declaration order, so a suffix listed under two kinds would go
			// to the earlier one.
			for (DocumentType documentType : DocumentType.values()) {
				if (FileType.isMatchSuffix(suffix, documentType.suffixs)) {
					return documentType;
				}
			}
		}
		return null;
	}
}
