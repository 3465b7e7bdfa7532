/*
 * Describes what each worksheet column allows: its width, a plural flag, and which inner cell
 * values it accepts. A Reference column accepts empty cells, or references that point into one
 * given outer column. A Primitive column accepts empty cells, or text that its Format can parse
 * completely. The fields have no setters, so resizing goes through withNewWidth, which builds a
 * new schema of the same kind.
 */
package no.evlelio.hier.model;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public abstract class ColumnSchema
{
	/**
	 * Schema for a column that is 63 wide and not plural, with a pass-through text format, so
	 * every primitive string conforms.
	 */
	public static final ColumnSchema DEFAULT = new Primitive(63.0, false);
	
	private double width;
	private boolean plural;
	
	protected ColumnSchema(double width, boolean plural)
	{
		this.width = width;
		this.plural = plural;
	}
	
	public abstract boolean valueConforms(InnerCellValue v);
	
	public abstract ColumnSchema withNewWidth(double newWidth);
	
	public static class Reference extends ColumnSchema
	{
		private WorkSheet.OuterColCursor referenceTarget = null;
		@Override
		public boolean valueConforms(InnerCellValue v)
		{
			if(v instanceof InnerCellValue.EmptyValue)
				return true;
			if(v instanceof InnerCellValue.ReferenceValue)
			{
				InnerCellValue.ReferenceValue rv = (InnerCellValue.ReferenceValue)v;
				// The referenced cell's column is compared with equals against referenceTarget, so
				// a reference into any other column is rejected.
				return rv.getTarget().getCellCursor().getColCursor().equals(referenceTarget);
			}
			return false;
		}
		public Reference(double width, boolean plural, WorkSheet.OuterColCursor referenceTarget)
		{
			super(width, plural);
			this.referenceTarget = referenceTarget;
		}
		public WorkSheet.OuterColCursor getReferenceTarget() { return referenceTarget; }
		@Override
		public ColumnSchema withNewWidth(double newWidth)
		{
			return new Reference(newWidth, isPlural(), getReferenceTarget());
		}
	}
	
	public static class Primitive extends ColumnSchema
	{
		/**
		 * The position in this array matches the int type code of the second constructor: 0 is
		 * Text, 1 is Number, 2 is Date.
		 */
		public static final String[] types = {"Text", "Number", "Date"};
		
		private Format format;
		
		public Primitive(double width, boolean plural, Format format)
		{
			super(width, plural);
			this.format = format;
		}
		public Primitive(double width, boolean plural, int type)
		{
			super(width, plural);
			switch(type)
			{
			case 1:
				format = new DecimalFormat();
				break;
			case 2:
				// Non-lenient parsing rejects day or month numbers out of range instead of rolling
				// them into the next month or year.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				dateFormat.setLenient(false);
				format = dateFormat;
				break;
			case 0:
				// Formats with toString and parses by taking the rest of the source and moving the
				// index to its end, so every string parses fully.
				format = new Format()
				{
					@Override
					public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
					{
						String ret = obj.toString();
						toAppendTo.append(ret);
						return toAppendTo;
					}
					
					@Override
					public Object parseObject(String source, ParsePosition pos)
					{
						String ret = source.substring(pos.getIndex());
						pos.setIndex(source.length());
						return ret;
					}
				};
				break;
			default:
				break;
			}
		}
		public Primitive(double width, boolean plural)
		{
			super(width, plural);
			// This is the same pass-through text format as type code 0.
			format = new Format()
			{
				@Override
				public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
				{
					String ret = obj.toString();
					toAppendTo.append(ret);
					return toAppendTo;
				}
				
				@Override
				public Object parseObject(String source, ParsePosition pos)
				{
					String ret = source.substring(pos.getIndex());
					pos.setIndex(source.length());
					return ret;
				}
			};
		}
		@Override
		public boolean valueConforms(InnerCellValue v)
		{
			if(v instanceof InnerCellValue.EmptyValue)
				return true;
			if(v instanceof InnerCellValue.PrimitiveValue)
			{
				ParsePosition pos = new ParsePosition(0);
				// Trimming lets " 12 " pass as a number, because the index check below would
				// otherwise stop short at the trailing space.
				String str = ((InnerCellValue.PrimitiveValue)v).getContents().trim();
				// The whole value must parse, so "12abc" does not pass as the number 12.
				if(getFormat().parseObject(str, pos) == null || pos.getIndex() < str.length())
				 return false;
				return true;
			}
			return false;
		}
		/**
		 * A clone is returned because DecimalFormat and SimpleDateFormat keep mutable settings, so
		 * callers cannot alter this column's format through the returned object.
		 */
		public Format getFormat()
		{
			return (Format)format.clone();
		}
		/**
		 * The type comes from the Format's class, so a custom Format given to the first
		 * constructor reports "Text" unless it extends DateFormat or NumberFormat.
		 */
		public String getType()
		{
			if(format instanceof DateFormat)
				return "Date";
			if(format instanceof NumberFormat)
				return "Number";
			return "Text";
		}
		@Override
		public ColumnSchema withNewWidth(double width)
		{
			// The new schema gets a cloned copy of the format, so the two schemas never share one
			// Format object.
			return new Primitive(width, isPlural(), getFormat());
		}
	}

	public double getWidth() { return width; }
	public boolean isPlural() { return plural; }
}
