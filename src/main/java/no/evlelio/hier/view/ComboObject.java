/*
 * Pairs an index with display text. Equality and hash use only the index, and toString gives the
 * text.
 */
package no.evlelio.hier.view;

public class ComboObject {
	private int index;
	
	private String desc;
	
	public ComboObject(int index, String desc) {
		this.index = index;
		this.desc = desc;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ComboObject)) {
			return false;
		}
		return ((ComboObject)obj).index==index;
	}
	
	@Override
	public int hashCode() {
		return index;
	}
	
	@Override
	public String toString() {
		return desc;
	}
	
	public int getIndex() {
		return index;
	}
}
