/*
 * Holds an ordered list of worksheets. Each add, remove or move calls setChanged and then
 * notifyObservers, while reads notify no one.
 */
package no.evlelio.hier.model;

import java.util.ArrayList;
import java.util.List;

public class WorkBook extends SerializableObservable
{
	private List<WorkSheet> workSheets = new ArrayList<WorkSheet>();
	
	public Instrumentation instrumentation;
	
	public void addSheet(WorkSheet sheet)
	{
		workSheets.add(sheet);
		setChanged();
		notifyObservers();
	}
	public void addSheet(int index, WorkSheet sheet)
	{
		workSheets.add(index, sheet);
		setChanged();
		notifyObservers();
	}
	public void removeSheet(int index)
	{
		workSheets.remove(index);
		setChanged();
		notifyObservers();
	}
	public WorkSheet getSheet(int index)
	{
		return workSheets.get(index);
	}
	public int getSheetCount()
	{
		return workSheets.size();
	}
	/**
	 * The sheet is removed first, so target counts positions in the shortened list: moving index 0
	 * to 2 turns A,B,C into B,C,A.
	 */
	public void moveSheet(int target, int source)
	{
		WorkSheet ws = workSheets.get(source);
		workSheets.remove(source);
		workSheets.add(target, ws);
		setChanged();
		notifyObservers();
	}
}
