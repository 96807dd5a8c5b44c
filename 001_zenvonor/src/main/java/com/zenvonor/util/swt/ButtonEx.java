/*
 * Static helper that creates an SWT push button under the given parent and sets its caption.
 */
package com.zenvonor.util.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ButtonEx {

	public static Button newTextButton(Composite parent, String text) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return button;
	}
}
