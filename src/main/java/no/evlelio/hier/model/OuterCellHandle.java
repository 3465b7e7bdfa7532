/*
 * Uses a row handle and a column handle together as a key. Two keys are equal only when both
 * handles are the same objects.
 */
package no.evlelio.hier.model;

class OuterCellHandle
{
	private OuterRowHandle r;
	private OuterColHandle c;

	public OuterCellHandle(OuterRowHandle r, OuterColHandle c)
	{
		this.r = r;
		this.c = c;
	}
	public boolean equals(Object obj)
	{
		if(obj instanceof OuterCellHandle)
		{
			OuterCellHandle o2 = (OuterCellHandle)obj;
			return (o2.r == r) && (o2.c == c);
		}
		return false;
	}
	public int hashCode()
	{
		return r.hashCode() ^ c.hashCode();
	}
}
