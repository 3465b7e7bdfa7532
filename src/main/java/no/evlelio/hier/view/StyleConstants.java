/*
 * Holds the shared fonts, colours, margins and sizes for drawing worksheets, as public static
 * final values for the view code.
 */
package no.evlelio.hier.view;

import java.awt.Color;
import java.awt.SystemColor;

public abstract class StyleConstants {
	//abstract:: can never be instantiated

	public static final TextStyle valueText = new TextStyle("Arial", 13, Color.BLACK, false, false, false);
	/**
	 * Same as valueText except bold; following TextStyle's constructor order, both are Arial 13,
	 * black, left-aligned and not justified.
	 */
	public static final TextStyle headerText = new TextStyle("Arial", 13, Color.BLACK, true, false, false);

	
	public static final double emptyCellHeight = 16;

	public static final int extraBlankInnerRows = 1;
	
	public static final double defaultColumnWidth = 63;
	
	public static final Color valueColor = Color.BLACK;
	public static final Color headerColor = Color.BLACK;
	public static final Color headerSepColor = Color.BLACK;
	
	/**
	 * SystemColor.info is the desktop's tooltip background colour, so it follows the platform
	 * theme.
	 */
	public static final Color popupBackground = SystemColor.info;
	
	public static final double headerSepThickness = 5;
	
	/**
	 * Outer separators are a mid grey (192) and inner row separators and borders a lighter grey
	 * (232), so inner lines look fainter than outer ones.
	 */
	public static final Color outerRowSepColor = new Color(192, 192, 192);
	public static final Color outerColSepColor = new Color(192, 192, 192);
	public static final Color innerRowSepColor = new Color(232, 232, 232);
	
	public static final double innerMarginHorz = 2;
	public static final double innerMarginVert = 2;
	
	public static final Color innerBorderColor = new Color(232, 232, 232);
	public static final Color selectedInnerColor = new Color(110, 110, 255);
	
	public static final double primitiveValuePaddingHorz = 2;
	public static final double primitiveValuePaddingVert = 0;
	
	public static final Color typeWarning = Color.RED;
	
	public static final double warningSize = 5;
	
	public static final double leftMargin = 3;
	public static final double topMargin = 3;
	
	
	/**
	 * An int, unlike most size constants here, which are doubles.
	 */
	public static final int sepDragRadius = 10;
	
	public static final double minColWidth = 10;
}
