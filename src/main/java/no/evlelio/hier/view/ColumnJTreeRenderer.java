/*
 * Renders column tree cells. The root goes through a DefaultTreeCellRenderer with open and closed
 * icons loaded from the classpath. Every other node goes through one shared JCheckBox, ticked when
 * its column is shown. Font, focus painting and colours come from the look and feel's Tree keys,
 * read once in the constructor.
 */
package no.evlelio.hier.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

class ColumnJTreeRenderer implements TreeCellRenderer {
	private DefaultTreeCellRenderer rootRenderer;
	private JCheckBox nonRootRenderer;
	
    private Color textForeground;
    private Color textBackground;
    private Color selectionForeground;
    private Color selectionBackground;

    public ColumnJTreeRenderer() {
    	rootRenderer = new DefaultTreeCellRenderer();
    	nonRootRenderer = new JCheckBox();
        rootRenderer.setOpenIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/open.png")));
        rootRenderer.setClosedIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/closed.png")));
        rootRenderer.setLeafIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/open.png")));
        Font fontValue = UIManager.getFont("Tree.font");
        if (fontValue != null) {
        	nonRootRenderer.setFont(fontValue);
        }
        Boolean booleanValue = (Boolean) UIManager.get("Tree.drawsFocusBorderAroundIcon");
        // A missing or false Tree.drawsFocusBorderAroundIcon turns focus painting off.
        nonRootRenderer.setFocusPainted((booleanValue != null) && (booleanValue.booleanValue()));
        // Colours are read only here, so a later look-and-feel switch leaves this renderer with
        // the old colours.
        textForeground = UIManager.getColor("Tree.textForeground");
        textBackground = UIManager.getColor("Tree.textBackground");
        selectionForeground = UIManager.getColor("Tree.selectionForeground");
        selectionBackground = UIManager.getColor("Tree.selectionBackground");
    }
    
    /**
     * The same instance serves every non-root cell, so a change made to it shows in all of them.
     */
    public JCheckBox getNonRootRenderer() {
    	return nonRootRenderer;
    }
    
    /**
     * Each call reconfigures the single checkbox before returning it, which works because JTree
     * stamps the returned component for one cell at a time. A value of any other node type throws.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    	if(value instanceof RootColumnTreeNode) {
    		return rootRenderer.getTreeCellRendererComponent(tree, value.toString(),
    				selected, expanded, leaf, row, hasFocus);
    	} else if(value instanceof NonRootColumnTreeNode) {
    		nonRootRenderer.setText(value.toString());
    		nonRootRenderer.setSelected(((NonRootColumnTreeNode) value).isShown());
    		nonRootRenderer.setEnabled(tree.isEnabled());
    		if (selected) {
    			nonRootRenderer.setBackground(selectionBackground);
    			nonRootRenderer.setForeground(selectionForeground);
    		} else {
    			nonRootRenderer.setBackground(textBackground);
    			nonRootRenderer.setForeground(textForeground);
    		}
    		return nonRootRenderer;
    	} else {
    		throw new IllegalArgumentException();
    	}
    }
}
