/*
 * Static helpers that create SWT labels under a parent: one shows plain text, the other shows an
 * image loaded by name from the system class path.
 */
package com.zenvonor.util.swt;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.zenvonor.util.FileEx;

public class LabelEx {

	public static Label newImageLabel(Composite parent, String imageResource) {
		// Stays null when the resource is not found, so the image variant returns null instead of
		// a label and callers must check for it.
		Label label = null;
		final InputStream image_stream = ClassLoader.getSystemResourceAsStream(imageResource);
		if (image_stream != null) {
			label = new Label(parent, SWT.NONE);
			// The image is tied to the parent's display and disposed with the label.
			final Image image = new Image(parent.getDisplay(), new ImageData(image_stream));
			// Called only after the ImageData constructor has read the image out of the stream.
			FileEx.closeInputStream(image_stream);
			label.setImage(image);
			label.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					image.dispose();
				}
			});
		}
		return label;
	}

	public static Label newTextLabel(Composite parent, String text) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}
}
