package no.evlelio.hier.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

public class TextStyle {

	private Color color;
	private Font f;
	private boolean alignRight;
	private boolean justify;
	
	/**
	 * The font is built from a TextAttribute map, so the bold flag sets its weight.
	 */
	public TextStyle(String fontName, double fontSize, Color color, boolean bold, boolean alignRight, boolean justify) {
		this.color = color;
		
		Map<TextAttribute,Object> map = new HashMap<TextAttribute,Object>();
		
		map.put(TextAttribute.WEIGHT, bold ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
		map.put(TextAttribute.FAMILY, fontName);
		map.put(TextAttribute.SIZE, new Float((float)fontSize));
		
		f = new Font(map);

		this.alignRight = alignRight;
		this.justify = justify;
	}
	
	//Returns the width of the given String in this text style
	public double getStringWidth(Graphics2D g, String s) {
		return g.getFontMetrics(f).getStringBounds(s, g).getWidth();
	}
	
	//Draws a multi-line paragraph within the width received as breakWidth
	//Returns the exact height necessary to display the entire paragraph
	public double createParagraph(Graphics2D g, String s, double breakWidth) {
		
		double retH = 0;
		
		// Empty text draws nothing and has height 0; LineBreakMeasurer does not accept empty text.
		if (s.length() == 0) return 0;

		AttributedCharacterIterator aci = new AttributedString(s, f.getAttributes()).getIterator();
		
		LineBreakMeasurer lbm = new LineBreakMeasurer(aci, g.getFontRenderContext());
		
		double curX, curY = 0;
		lbm.setPosition(aci.getBeginIndex());
		
		while (lbm.getPosition() < aci.getEndIndex()) {
			
			// Integer.MAX_VALUE as the limit lets each line run to the end of the text, and false
			// lets a line break inside a word when the word is wider than breakWidth.
			TextLayout layout = lbm.nextLayout((float)breakWidth, Integer.MAX_VALUE, false);	
			
			// The last line of the paragraph is not stretched.
			if(justify && lbm.getPosition() < aci.getEndIndex()) {
				layout = layout.getJustifiedLayout((float)breakWidth);
			} 
			// Right-aligned text begins at breakWidth minus the visible advance, so trailing
			// spaces do not push it left.
			curX = alignRight ? breakWidth - layout.getVisibleAdvance() : 0;
				
			// Each baseline sits one ascent below the bottom of the previous line.
			curY += layout.getAscent();			 
			layout.draw(g, (float)curX, (float)curY);
			
			curY += layout.getDescent();
			// The height is taken before adding leading, so the last line adds no spacing below
			// itself.
			retH = curY;
			curY += layout.getLeading();//may be negative as well
		}

		return retH;
	}
	
}
