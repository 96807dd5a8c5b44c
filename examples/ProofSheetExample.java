// Renders a two-page proof sheet of images it draws itself, and writes their sizes as XML.
// java -cp '002_zenvonor/target/002_zenvonor-1.0.jar:002_zenvonor/target/lib/*' examples/ProofSheetExample.java OUTDIR
import com.zenvonor.util.pdf.itext.proofsheet.ProofSheet;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

public class ProofSheetExample
{
	public static void main(String[] args) throws Exception
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		StringBuilder blocks = new StringBuilder();
		// Five images; PARAMS below sets 2 rows and 2 columns, so four blocks fill the first page
		// and the fifth goes to the second.
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.MAGENTA };
		for (int i = 0; i < colors.length; i++) {
			File image = new File(dir, "image" + i + ".png");
			// Widths run 200, 240, 280, 320 and 360 pixels at a height of 150, so each block's
			// Size line differs.
			BufferedImage img = new BufferedImage(200 + 40 * i, 150, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setColor(Color.WHITE);
			g.drawString("image " + i, 20, 75);
			g.dispose();
			ImageIO.write(img, "png", image);
			// Each block holds the image and two text lines, its file name and its size, both
			// taken from the image just written.
			blocks.append("<BLOCK><IMAGELINE><FILE>" + image + "</FILE></IMAGELINE>"
				+ "<TEXTLINE><TEXT>Name:\t" + image.getName() + "</TEXT></TEXTLINE>"
				+ "<TEXTLINE><TEXT>Size:\t" + img.getWidth() + " x " + img.getHeight() + "</TEXT></TEXTLINE></BLOCK>");
		}
		// The first image also serves as the logo in the middle of the header.
		File logo = new File(dir, "image0.png");
		String xml = "<PROOFSHEET><PARAMS><PAGE_ROWS>2</PAGE_ROWS><PAGE_COLUMNS>2</PAGE_COLUMNS><FONT_SIZE>10</FONT_SIZE></PARAMS>"
			+ "<HEADER><LEFT><TEXTLINE><TEXT>Proof sheet</TEXT></TEXTLINE></LEFT>"
			+ "<MIDDLE><IMAGELINE><FILE>" + logo + "</FILE><PARAMS><IMAGE_DPI>300</IMAGE_DPI></PARAMS></IMAGELINE></MIDDLE>"
			+ "<RIGHT><TEXTLINE><TEXT>{TODAY}</TEXT></TEXTLINE></RIGHT></HEADER>"
			+ "<FOOTER><MIDDLE><TEXTLINE><TEXT>Page {PAGE} of {PAGES}</TEXT></TEXTLINE></MIDDLE></FOOTER>"
			+ "<BLOCKS>" + blocks + "</BLOCKS></PROOFSHEET>";
		File definition = new File(dir, "proofsheet.xml");
		Files.writeString(definition.toPath(), xml);

		// The sheet is built from the definition file just written, then rendered to
		// proofsheet.pdf, and its image sizes are written to sizes.xml.
		ProofSheet sheet = new ProofSheet();
		sheet.read(definition.getPath());
		sheet.render(new File(dir, "proofsheet.pdf").getPath());
		sheet.imageSizes(new File(dir, "sizes.xml").getPath());
		System.out.println("wrote " + new File(dir, "proofsheet.pdf") + " and " + new File(dir, "sizes.xml"));
	}
}
