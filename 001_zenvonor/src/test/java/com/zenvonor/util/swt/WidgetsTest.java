/*
 * Opens a Display and a Shell, builds one push button and two labels through ButtonEx and LabelEx,
 * and checks their text, style and image width. A missing image resource yields null and adds no
 * child, so the shell ends with three. The Display is disposed in finally even when an assertion
 * fails.
 */
package com.zenvonor.util.swt;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** ButtonEx and LabelEx in a real shell (under Xvfb on a machine with no screen). */
class WidgetsTest
{
	@Test
	void helpersMakeButtonAndLabels()
	{
		Display display = new Display();
		try {
			Shell shell = new Shell(display);
			Button button = ButtonEx.newTextButton(shell, "Run");
			assertEquals("Run", button.getText());
			assertTrue((button.getStyle() & SWT.PUSH) != 0);
			assertEquals("Ready", LabelEx.newTextLabel(shell, "Ready").getText());

			Label image = LabelEx.newImageLabel(shell, "com/zenvonor/util/swt/logo.png");
			assertEquals(24, image.getImage().getBounds().width);
			assertNull(LabelEx.newImageLabel(shell, "com/zenvonor/util/swt/none.png"));
			assertEquals(3, shell.getChildren().length);
		} finally {
			display.dispose();
		}
	}
}
