/*
 * Builds a bracketed, comma-separated summary such as "Point [x: 1, y: 2]" by appending labeled
 * values to one StringBuilder. Every append overload first calls label(), which writes the
 * separator and label, then appends the value and returns this for chaining. The first flag
 * records whether a labeled entry has been written yet, so that only later entries get a leading
 * comma. toString() closes the bracket.
 */
package com.brilabex.communications.common;

/*********************************************************************************************
 * ObjectToString provides an easier way to produce prettier strings for Objects.  It takes
 * distinctly labeled values and straightens out the extra commas.  It does not concern itself
 * with the internals of the objects you pass to append()
 ********************************************************************************************
 */
public class ObjectToString {
	private StringBuilder buf;
	/**
	 * Stays true until the first labeled entry is written, because that entry goes in without a
	 * leading comma.
	 */
	private boolean first;

	public ObjectToString() {
		this("");
	}
	
	public ObjectToString(String className) {
		// A null or empty class name gives output that starts with " [" and has no name in front.
		if ((className == null) || (className.length() <= 0)) {
			this.buf = new StringBuilder().append(" [");
		}
		else {
			this.buf = new StringBuilder(className).append(" [");
		}
		
		this.first = true;
	}
	
	public ObjectToString(Object obj) {
		this(obj.getClass().getSimpleName());
	}
	
	public ObjectToString append(String label, boolean value) {
		this.label(label).append(value);
		return this;
	}
	
	public ObjectToString append(String label, char value) {
		this.label(label).append(value);
		return this;
	}

	public ObjectToString append(String label, double value) {
		this.label(label).append(value);
		return this;
	}
	
	public ObjectToString append(String label, float value) {
		this.label(label).append(value);
		return this;
	}

	public ObjectToString append(String label, int value) {
		this.label(label).append(value);
		return this;
	}
	
	public ObjectToString append(String label, long value) {
		this.label(label).append(value);
		return this;
	}
	
	public ObjectToString append(String label, Object value) {
		this.label(label).append(value);
		return this;
	}
	
	public ObjectToString append(String label, String value) {
		this.label(label).append(value);
		return this;
	}
	
	public ObjectToString append(Object value) {
		this.label("").append(value);
		return this;
	}
	
	private StringBuilder label(String label) {
		// Unlabeled values always get a leading comma and leave first unchanged, so new
		// ObjectToString("Point").append(obj) gives "Point [, obj".
		if ((label == null) || (label.length() <= 0)) {
			this.buf.append(", ");
		}
		else {
			if (this.first) {
				this.buf.append(label).append(": ");
				this.first = false;
			}
			else {
				this.buf.append(", ").append(label).append(": ");
			}
		}
		
		return this.buf;
	}
	
	@Override
	public String toString() {
		// The closing bracket is appended to the buffer itself, so each further call to toString()
		// adds another "]".
		return this.buf.append("]").toString();
	}
}
