package zenvirix.printer;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * general purpose printer helper management functions
 */
@SuppressWarnings("restriction")
public final class PrinterHelper {

	private static Logger log = Logger.getLogger(PrinterHelper.class.getName());

	/**
	 * Rotate an image by a multiple of 90 degrees
	 * 
	 * @param aBufImage image to rotate
	 * @param degree rotation angle in degrees (multiple of 90)
	 * @return the rotated image (the original one when no rotation is needed)
	 * @throws Exception
	 */
	public static BufferedImage rotateImage(BufferedImage aBufImage, int degree) 
			throws Exception {
		BufferedImage result = null;
		Graphics2D g = null;
		// Only whole quarter turns count: the angle is truncated to quarters and folded into 0..3,
		// so -90 gives -1 and then 3, and 450 gives 5 % 4 = 1.
		degree = (degree / 90) % 4;
		if (degree < 0)
			degree = 4 + degree;
		log.info("degree=" + degree);
		// The same quadrant count feeds the transform, so the rotation and the canvas size picked
		// in the switch always match.
		AffineTransform at = AffineTransform.getQuadrantRotateInstance(degree);
		AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
		switch (degree) {
		case 1: // 90
			// A quarter turn swaps width and height, so the target canvas is height x width.
			result = new BufferedImage(aBufImage.getHeight(), aBufImage.getWidth(), aBufImage.getType());
			g = result.createGraphics();
			// Rotating about the origin moves the image into negative x; drawing at x = source
			// height shifts it back onto the canvas.
			g.drawImage(aBufImage, op, aBufImage.getHeight(), 0);
			break;
		case 2: // 180
			result = new BufferedImage(aBufImage.getWidth(), aBufImage.getHeight(), aBufImage.getType());
			g = result.createGraphics();
			// A half turn puts the image in the negative quadrant; offsetting by full width and
			// height brings it back.
			g.drawImage(aBufImage, op, aBufImage.getWidth(), aBufImage.getHeight());
			break;
		case 3: // 270
			result = new BufferedImage(aBufImage.getHeight(), aBufImage.getWidth(), aBufImage.getType());
			g = result.createGraphics();
			// Three quarters of a turn moves it into negative y, so it is offset by the source
			// width along y.
			g.drawImage(aBufImage, op, 0, aBufImage.getWidth());
			break;
		default: // 0
			// No copy is made here, so the caller gets the same instance it passed in.
			result = aBufImage;
		}
		if (g != null) {
			g.dispose();
		}
		return result;
	}

	/** Returns a scaled instance of the provided {@code BufferedImage}.
	 * If the progressiveBilinear parameter is true the image is scaled
	 * progressively, halving its size at each step
	 *
	 * @param img the original image to be scaled
	 * @param targetWidth the desired width of the scaled instance, in pixels
	 * @param targetHeight the desired height of the scaled instance, in pixels
	 * @param hint one of the rendering hints that corresponds to
	 *        {@code RenderingHints.KEY_INTERPOLATION} (e.g.
	 *        {@code RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR},
	 *        {@code RenderingHints.VALUE_INTERPOLATION_BILINEAR},
	 *        {@code RenderingHints.VALUE_INTERPOLATION_BICUBIC})
	 * @param progressiveBilinear if true, the image is reduced in multiple steps
	 *
	 * @return a scaled version of the original {@code BufferedImage}
	 */
	public static BufferedImage getScaledInstance(BufferedImage img,
			int targetWidth, int targetHeight, Object hint, boolean progressiveBilinear) {
		// Only shrinking is done: if neither side exceeds its target, the input is returned
		// untouched, even when one side is smaller.
		if (img.getWidth() <= targetWidth && img.getHeight() <= targetHeight)
			return img;
		// Opaque sources use RGB; anything with transparency keeps an alpha channel.
		int type = (img.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB
				: BufferedImage.TYPE_INT_ARGB;
		BufferedImage ret = img;
		int w, h;
		if (progressiveBilinear) {
			// Multi-step rescaling
			w = img.getWidth();
			h = img.getHeight();
			// a side already smaller than its target goes straight to the target
			if (w < targetWidth)
				w = targetWidth;
			if (h < targetHeight)
				h = targetHeight;
		} else {
			w = targetWidth;
			h = targetHeight;
		}
		// Each pass halves a side that is still too big, never going below the target. For example
		// a width of 1000 with a target of 300 goes 500 and then 300. In the non-progressive case
		// the loop runs once.
		do {
			if (progressiveBilinear && w > targetWidth) {
				w /= 2;
				if (w < targetWidth) {
					w = targetWidth;
				}
			}
			if (progressiveBilinear && h > targetHeight) {
				h /= 2;
				if (h < targetHeight) {
					h = targetHeight;
				}
			}
			BufferedImage tmp = new BufferedImage(w, h, type);
			Graphics2D g2 = tmp.createGraphics();
			// Src replaces the destination pixels, alpha included, instead of blending them onto
			// the empty canvas.
			if (img.getTransparency() != Transparency.OPAQUE)
				g2.setComposite(AlphaComposite.Src);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g2.drawImage(ret, 0, 0, w, h, null);
			g2.dispose();
			ret = tmp;
		} while (w != targetWidth || h != targetHeight);
		return ret;
	}

	/**
	 * Enlarge the image by a factor of 2.5 to adapt it to the printer resolution
	 * 
	 * @param image original image to rescale
	 * @return new scaled image
	 */
	public static BufferedImage rescaleDpi(BufferedImage image) {
		int type = (image.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB
				: BufferedImage.TYPE_INT_ARGB;
		// Integer math gives the 2.5 factor without floating point; odd sizes round down, so 101
		// becomes 252.
		int newWidth = (image.getWidth() * 25) / 10; // 2.5 scale
		int newHeight = (image.getHeight() * 25) / 10;
		BufferedImage img = new BufferedImage(newWidth, newHeight, type);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// As in the scaler, Src copies alpha through unchanged.
		if (image.getTransparency() != Transparency.OPAQUE)
			g2.setComposite(AlphaComposite.Src);
		g2.drawImage(image, 0, 0, newWidth, newHeight, null);
		g2.dispose();
		return img;
	}

	/**
	 * Create a JEditorPane for HTML content, with specials options: - Synchronous load of images - Honor display properties when a font is given
	 * 
	 * It's the default editor to render HTML strings.
	 * 
	 * @param z_Font use/force this font to render string (can be null to disable)
	 * @return jEditorHtml the new created editorpane ready to be used
	 */
	public static JEditorPane create_jEditorHtml(Font z_Font) {
		JEditorPane jEditorHtml = new JEditorPane();
		jEditorHtml.setEditorKit(new HTMLEditorKit() {
			ViewFactory factory = new HTMLFactory() {
				@Override
				public View create(Element elem) {
					View view = super.create(elem);
					// Image views load synchronously, so pictures are already present when the
					// pane is laid out or printed, not filled in later.
					if (view != null && view instanceof ImageView) {
						((ImageView) view).setLoadsSynchronously(true);
					}
					return view;
				}
			};

			@Override
			public ViewFactory getViewFactory() {
				// The same factory instance is returned on every call.
				return factory;
			}
		});
		// make the pane render with the given font
		if (z_Font != null) {
			// Without this client property the HTML style sheet's font wins over setFont.
			jEditorHtml.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
			jEditorHtml.setFont(z_Font);
		}
		jEditorHtml.setEditable(false);
		return jEditorHtml;
	}
}
