package com.brilabex.extensibility.resources;

import java.util.ArrayList;
import java.util.List;

/**
 * What extension packages add to a UI registration file: text combined into one optimized file,
 * and entries (script or link lines) that point at deployed files.
 */
public class UIResourceRegistrationContent {
	private StringBuilder _optimizedContent = new StringBuilder();
	private List<String> _externalContentEntries = new ArrayList<String>();

	/**
	 * Returns the live builder rather than a copy, so appending to it changes this object.
	 */
	public StringBuilder getOptimizedContent() {
		return _optimizedContent;
	}

	/**
	 * Each piece is followed by a newline, so text from separate packages never runs together on
	 * one line.
	 */
	public void addOptimizedContent(String content) {
		_optimizedContent.append(content);
		_optimizedContent.append("\n");
	}

	public boolean hasOptimizedContent() {
		return _optimizedContent.length() > 0;
	}

	public List<String> getExternalContentEntries() {
		return _externalContentEntries;
	}

	public void addExternalContentEntry(String entry) {
		_externalContentEntries.add(entry);
	}

	public boolean hasExternalContent() {
		return !_externalContentEntries.isEmpty();
	}

	/**
	 * Appends the other object's text as it stands (already newline-terminated) and its entries in
	 * their order.
	 */
	public void addContent(UIResourceRegistrationContent content) {
		_optimizedContent.append(content.getOptimizedContent());
		_externalContentEntries.addAll(content.getExternalContentEntries());
	}
}
