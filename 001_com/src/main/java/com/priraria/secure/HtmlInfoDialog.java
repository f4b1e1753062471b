/*
 * Modal dialog that shows an HTML string in a scrolling editor pane with a titled border and a
 * Close button. The constructor lays out the parts through jbInit, then sizes the dialog and
 * places it relative to its parent. Callers fill it with setContent, which can also retitle the
 * window and the border, and then show it. Close only hides the dialog, so the same instance can
 * be filled and shown again.
 */
package com.priraria.secure;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class HtmlInfoDialog extends JDialog
{
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel controlPanel = new JPanel();
	JButton closeButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JEditorPane contentEdPane = new JEditorPane();
	Border border1;
	TitledBorder titledBorder1;
	Container mParent;

	public HtmlInfoDialog()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		mParent = getParent();
		
		setSize(350, 250);
		setLocationRelativeTo(mParent);
	} // end HtmlInfoDialog constructor method

	// Sets / Fills the HTMLinfo dialogs panel content  	
	public void setContent(String content, String title)
	{
		contentEdPane.setText(content);
		// titledBorder1 is created in jbInit, so this depends on jbInit having completed in the
		// constructor.
		titledBorder1.setTitle(title);
		setTitle(title);
		// Puts the caret near the start so the scroll pane shows the top of the new text.
		contentEdPane.setCaretPosition(1);
	} // end setContent method

	public void setContent(String content)
	{
		contentEdPane.setText(content);
		contentEdPane.setCaretPosition(1);
	} // end setContent method

	private void jbInit() throws Exception
	{
		border1 = 
			BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142));
		titledBorder1 = new TitledBorder(border1,"Info");
		getContentPane().setBackground(new Color(238, 238, 238));
		setModal(true);
		setTitle("Info");
		getContentPane().setLayout(borderLayout1);
		closeButton.setText("Close");
		closeButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				closeButton_actionPerformed(e);
			} // end actionPerformed method
		});
		controlPanel.setLayout(flowLayout1);
        // With the HTML content type set, setText parses its argument as HTML markup.
        contentEdPane.setContentType("text/html");
		contentEdPane.setBorder(null);
		
		contentEdPane.setBackground(new Color(238, 238, 238));
		jScrollPane1.setBorder(titledBorder1);
		getContentPane().add(controlPanel, BorderLayout.SOUTH);
		controlPanel.add(closeButton, null);
		getContentPane().add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(contentEdPane, null);
	}

	void closeButton_actionPerformed(ActionEvent e)
	{
		// The dialog is modal, so hiding it returns control to the code that showed it.
		setVisible(false);
	} // end closeButton_actionPerformed method
} // end class
