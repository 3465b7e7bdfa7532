package no.evlelio.hier.view;

/**
 * Equality and hash use only the index, so two objects with different descriptions but the same
 * index are equal.
 */
public class ComboObject {
	private int i;
	
	private String desc;
	
	public ComboObject(int i, String desc) {
		this.i = i;
		this.desc = desc;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ComboObject)) {
			return false;
		}
		return ((ComboObject)obj).i==i;
	}
	
	@Override
	public int hashCode() {
		return i;
	}
	
	@Override
	public String toString() {
		return desc;
	}
	
	public int getIndex() {
		return i;
	}
}
