package no.evlelio.hier.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * An Observable whose observers are not part of the saved model. XStream builds loaded objects
 * without running constructors, so the list is transient and made when first needed.
 */
public class SerializableObservable extends Observable
{
	/**
	 * Observers are kept in insertion order. notifyObservers walks the list backwards.
	 */
	private transient List<Observer> observers;

	private List<Observer> getObservers()
	{
		if(observers == null)
			observers = new ArrayList<Observer>();
		return observers;
	}
	@Override
	public synchronized void addObserver(Observer o)
	{
		if(o == null)
			throw new NullPointerException();
		// Adding an observer twice keeps one entry, so it is notified once.
		if(!getObservers().contains(o))
			getObservers().add(o);
	}
	@Override
	public synchronized void deleteObserver(Observer o)
	{
		getObservers().remove(o);
	}
	@Override
	public void notifyObservers()
	{
		notifyObservers(null);
	}
	/**
	 * As in Observable: nothing happens unless the object has changed, the flag is cleared, and
	 * the last observer added is notified first.
	 */
	@Override
	public void notifyObservers(Object arg)
	{
		Observer[] local;
		synchronized(this)
		{
			if(!hasChanged())
				return;
			// The copy is taken under the lock, so observers added or removed during update do not
			// affect this round.
			local = getObservers().toArray(new Observer[0]);
			clearChanged();
		}
		// update runs without holding this object's lock.
		for(int i = local.length - 1; i >= 0; i--)
			local[i].update(this, arg);
	}
}
