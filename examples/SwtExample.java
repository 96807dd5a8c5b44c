// Opens a window with a button, a text label and an image label from the classpath resource logo.png.
// xvfb-run -a java -cp '001_zenvonor/target/001_zenvonor-1.0.jar:001_zenvonor/target/lib/*:examples/swt' examples/SwtExample.java [SHOT.png]
// With SHOT.png it saves a picture of the window there and closes; otherwise it runs until closed.
import com.zenvonor.util.swt.ButtonEx;
import com.zenvonor.util.swt.LabelEx;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SwtExample
{
	public static void main(String[] args)
	{
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("SWT helpers");
		shell.setLayout(new RowLayout());
		// logo.png is looked up on the classpath, which is why the command line adds examples/swt.
		LabelEx.newImageLabel(shell, "logo.png");
		LabelEx.newTextLabel(shell, "A text label");
		ButtonEx.newTextButton(shell, "A button").addListener(SWT.Selection, e -> shell.close());
		shell.pack();
		shell.open();
		if (args.length > 0) {
			// The 1.5 s delay lets the window appear before the screen area under it is copied.
			// Anything covering the window would be captured too.
			display.timerExec(1500, () -> {
				Image shot = new Image(display, shell.getBounds().width, shell.getBounds().height);
				GC gc = new GC(display);
				gc.copyArea(shot, shell.getBounds().x, shell.getBounds().y);
				gc.dispose();
				ImageLoader saver = new ImageLoader();
				saver.data = new ImageData[] { shot.getImageData() };
				saver.save(args[0], SWT.IMAGE_PNG);
				shell.close();
			});
		}
		// This is the event loop. It runs until the shell is closed by the button or the timer,
		// and only then is the display disposed.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}
}
