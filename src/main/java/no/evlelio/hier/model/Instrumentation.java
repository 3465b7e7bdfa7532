/*
 * Keeps one shared log of timestamped messages. The shared instance is created lazily on first
 * use. instrumentMessage appends a message to it, and printInstrumentMessages writes all stored
 * messages to standard output between two banner lines. setInstrumentation replaces the shared
 * instance, and passing null installs a fresh, empty log.
 */
package no.evlelio.hier.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Instrumentation
{
	private List<String> log = new ArrayList<String>();
	
	private static Instrumentation instance;

	private Instrumentation()
	{
	}
	public static void setInstrumentation(Instrumentation instrumentation)
	{
		instance = (instrumentation == null ? new Instrumentation() : instrumentation);
	}
	public static Instrumentation getInstrumentation()
	{
		if(instance == null)
			instance = new Instrumentation();
		return instance;
	}
	private void instInstrumentMessage(String msg)
	{
		// Each entry is prefixed with the local time, to the second.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		log.add(time + ": " + msg);
	}
	public static void instrumentMessage(String msg)
	{
		getInstrumentation().instInstrumentMessage(msg);
	}
	public static void printInstrumentMessages()
	{
		getInstrumentation().instPrintInstrumentMessages();
	}
	private void instPrintInstrumentMessages()
	{
		System.out.println("********* Found the following instrumentation messages: *********");
		for(String s : log)
			System.out.println("  " + s);
		System.out.println("*****************************************************************");
	}
}
