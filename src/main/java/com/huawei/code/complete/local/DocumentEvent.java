package com.huawei.code.complete.local;

import javax.annotation.Nullable;

/**
 * A document event, with internally added offset value
 *
 */
public class DocumentEvent extends AbstractDocumentEvent {
	/**
	 * Must stay unchanged for previously serialized events to be read back.
	 */
	static final long serialVersionUID = 42L;
	/**
	 * offset is within the current file content and globOffset is the global one. line and column
	 * are taken when the event is built and are never recomputed.
	 */
	private final int offset;
	private final int line;
	private final int column;
	/**
	 * oldText is empty for a pure insertion; both texts may be null and are kept as given.
	 */
	private final String oldText;
	private final String newText;
	private final int globOffset;


	/**
	 * Instantiates a new document event.
	 *
	 * @param offset     the offset in the current file content
	 * @param globOffset the global offset
	 * @param line       the line corresponding to the start offset
	 * @param column     the column corresponding to the start offset
	 * @param path       the document path
	 * @param oldText    the text to replace (may be empty on insert)
	 * @param newText    the new text
	 */
	public DocumentEvent(int offset, int globOffset, int line, int column, @Nullable String path, @Nullable String oldText, @Nullable String newText) {
		super(path);
		this.offset = offset;
		this.globOffset = globOffset;
		this.line = line;
		this.column = column;
		this.path = path;
		this.oldText = oldText;
		this.newText = newText;
	}

	/**
	 * Gets the start offset where the new text will take place
	 *
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}


	/**
	 * Gets the line corresponding to the start offset.
	 *
	 * @return the line that was computed when generating the event
	 */
	public int getLine() {
		return line;
	}

	/**
	 * Gets the column corresponding to the start offset.
	 *
	 * @return the column that was computed when generating the event
	 */
	public int getColumn() {
		return column;
	}

	/**
	 * Gets the old text string to replace.
	 *
	 * @return the old text
	 */
	public String getOldText() {
		return oldText;
	}

	/**
	 * Gets the new text string that will be inserted at the specified offset.
	 *
	 * @return the updated text
	 */
	public String getNewText() {
		return newText;
	}

	public int getGlobalOffset() {
		return globOffset;
	}

	
}
