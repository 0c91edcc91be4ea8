/*
 * Renders one encoded card as an image: the token is decoded to a 3x9 matrix, and each cell gets
 * an outline with its number, if nonzero, centred inside. convertToImage draws plain rectangles
 * over the whole image. convertToImage_with_text reserves a top band for a title and draws two
 * nested ovals per cell. Both pick font sizes through getMaxFittingFontSize, which searches for
 * the largest size whose text fits a box.
 */
package zenvirix.tombola;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class IMAGECreator{

	public static BufferedImage convertToImage(int widthPixels, int heightPixels, 
			Font defaultfont, String tombola64) throws IOException {
		
		int[][] matrix = TombolaEncorder.decode(tombola64);

		BufferedImage image = new BufferedImage(widthPixels, heightPixels,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = image.createGraphics();

		graphics2D.setColor(Color.BLACK);

		// Example: 450x150 pixels gives cells of ceil(441/9)=49 by ceil(147/3)=49.
		int cellWidth = (int) Math.ceil((widthPixels - 9f) / 9f);
		int cellHeight = (int) Math.ceil((heightPixels - 3f) / 3f);
		
		// space/margin between cells
		int space_width = 0;
		int space_height = 0;
		
		// With zero spacing both insets are 0, so neighbouring cells share their edges.
		int inset_width = Math.round(cellWidth * space_width);
		int inset_height = Math.round(cellHeight * space_height);

		// font for numbers
		int font_w = 12;
		Font font = new Font(defaultfont.getName(), Font.BOLD, font_w);
		// Sized so that two digits fill at most 70% of the cell in each direction; the search
		// starts from size 12.
		font_w = getMaxFittingFontSize(graphics2D, font, "88",
				Math.round((float) (cellWidth*0.7)),
				Math.round((float) (cellHeight*0.7)));
		graphics2D.setFont(new Font(font.getName(), font.getStyle(), font_w));
		FontMetrics metrics = graphics2D.getFontMetrics();
		
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 9; c++) {				
				int value = matrix[r][c];

				// part of the cell width/height is reserved for inset
				int x = cellWidth * c;
				int y = cellHeight * r + space_height;
				
				graphics2D.drawRect(x + inset_width, y + +inset_height, cellWidth - inset_width,
						cellHeight - inset_height);

				// print value later, if any
				if (value != 0) {
					String sv = String.valueOf(value);
					// The baseline sits at the ascent plus half the space left after ascent and
					// descent, which centres the text vertically.
					graphics2D.drawString(sv,
							x + (cellWidth - metrics.stringWidth(sv) + inset_width) / 2, // center
							y
									+ (metrics.getAscent()
											+ (cellHeight - (metrics
													.getAscent() + metrics
													.getDescent() - inset_height)) / 2));
				}
			}
		}

		graphics2D.dispose();
		return image;
	}
	
	
	public static BufferedImage convertToImage_with_text(int widthPixels, int heightPixels, 
			Font defaultfont, String tombola64, String title) throws IOException {
		
		int[][] matrix = TombolaEncorder.decode(tombola64);

		BufferedImage image = new BufferedImage(widthPixels, heightPixels,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = image.createGraphics();

		graphics2D.setColor(Color.BLACK);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// intestazione
		int intestazione_height = (int) Math.round(0.15d * heightPixels);
		int tombola_header = heightPixels - intestazione_height;
		int cellWidth = (int) Math.ceil((widthPixels - 9f) / 9f);
		int cellHeight = (int) Math.ceil((tombola_header - 3f) / 3f);

		// text in grassetto con altezza inferiore a header
		int font_w = getMaxFittingFontSize(graphics2D, defaultfont, title,
				Math.round((float) (widthPixels*0.6)),
				Math.round((float) (intestazione_height*0.65)));
		Font font = new Font(defaultfont.getName(), Font.BOLD, font_w);
		graphics2D.setFont(font);
		FontMetrics metrics = graphics2D.getFontMetrics();

		// descrizione
		graphics2D.drawString(title,
				(cellWidth * 9 - metrics.stringWidth(title)) / 2, // center
				metrics.getAscent()
						+ ((intestazione_height - (metrics.getAscent() + metrics
								.getDescent())) / 2));

		// border_size/space between cells
		int border_width = Math.round((float) (cellWidth*0.1));
		int border_height = Math.round((float) (cellHeight*0.1));

		// font for numbers
		font_w = getMaxFittingFontSize(graphics2D, defaultfont, "88",
				Math.round((float) (cellWidth*0.55)),
				Math.round((float) (cellHeight*0.55)));
		font = new Font(defaultfont.getName(), defaultfont.getStyle(), font_w);
		graphics2D.setFont(font);
		metrics = graphics2D.getFontMetrics();
		
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 9; c++) {				
				int value = matrix[r][c];

				// part of the cell width/height is reserved for border
				int x = cellWidth * c;
				// shift below the intestazione
				int y = cellHeight * r + intestazione_height;
				
				graphics2D.drawOval(x + border_width, y + +border_height, cellWidth - border_width,
						cellHeight - border_height);

				// The inner oval is inset 3 pixels on each side, hence 6 pixels narrower and
				// shorter.
				graphics2D.drawOval(x + border_width + 3, y + border_height + 3,
						(cellWidth - border_width) - 6,
						(cellHeight - border_height) - 6);
				
				// print value later, if any
				if (value != 0) {
					String sv = String.valueOf(value);
					graphics2D.drawString(sv,
							x + (cellWidth - metrics.stringWidth(sv) + border_width) / 2, // center
							y
									+ (metrics.getAscent()
											+ (cellHeight - (metrics
													.getAscent() + metrics
													.getDescent() - border_height)) / 2));
				}
			}
		}

		graphics2D.dispose();
		return image;
	}
	
	/**
	 * get max fitting font siza
	 * 
	 * @param graphics
	 * @param defaultfont
	 * @param textToWrap
	 * @param width
	 * @param height
	 * @return the largest font size found whose text fits width and height
	 */
	public static int getMaxFittingFontSize(Graphics graphics, Font defaultfont, String textToWrap, int width, int height) {
		// font_i is the largest size known to fit, and font_j an upper bound treated as not
		// fitting; the first probe is the default font's size, and 0 comes back if no probe fits.
		int font_i = 0;
		int font_j = 288;
		
		int default_font_size = defaultfont.getSize();
		int font_w = default_font_size;
		while (font_j - font_i > 2) { // passo
			FontMetrics metrics = graphics.getFontMetrics(new Font(defaultfont.getName(), defaultfont
					.getStyle(), font_w));
			
			int w = metrics.stringWidth(textToWrap);

			// getLeading() is a recommended space between lines
			int h = metrics.getLeading() + metrics.getMaxAscent() +
					metrics.getMaxDescent(); 

			// Example, where sizes up to 40 fit and the default is 12: the probes run 12, 150, 81,
			// 46, 29, 37, 41, 39, then the bounds 39 and 41 stop the loop and 39 is returned.
			if (w <= width && h <= height) {
				font_i = font_w;
				font_w = (font_i + font_j) / 2;
			} else {
				font_j = font_w;
				font_w = (font_j + font_i) / 2;
			}

		}
		
		// The last size measured to fit; the last midpoint is not tested.
		return font_i;
	}
	
}
