/*
 * Builds a GridBagConstraints in one call by copying each argument into the matching inherited
 * field; the Insets argument is stored as the same object, not copied.
 */
package com.priraria.secure;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridBagConstraintsCon extends GridBagConstraints
{
	public GridBagConstraintsCon(
			int x, int y, int width, int height, double weightx, 
			double weighty, int anchor, int fill, Insets ins, int padx, int pady)
	{
		gridx = x;
		gridy = y;
		gridwidth = width;
		gridheight = height;
		this.weightx = weightx;
		this.weighty = weighty;
		this.anchor = anchor;
		this.fill = fill;
		insets = ins;
		ipadx = padx;
		ipady = pady;
	}
}
