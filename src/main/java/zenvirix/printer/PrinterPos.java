package zenvirix.printer;

import zenvirix.dao.LogoBean;
import zenvirix.dao.LogoFactoryCache;
import zenvirix.dao.PrinterBean;
import zenvirix.util.Helper;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of Printer using ESC/POS ( EPSON Standart Code-POS ) compatible printers
 */
public final class PrinterPos extends PrinterBase {

	private static Logger log = Logger.getLogger(PrinterPos.class.getName());

	/**
	 * fffoot is the number of line feeds sent before the cut; lines is the logical page length and
	 * height the physical one.
	 */
	int fffoot = 0, lines, height;

	/**
	 * Fixed 256000-byte buffer. Writing past it makes arraycopy throw, which the add methods
	 * report as "buffer exhausted".
	 */
	byte[] prnbuf = new byte[256000];

	int prnidx = 0, nlines = 0;

	boolean isdebugmode;

	String esc_size2x, esc_cut;

	/**
	 * Constructor
	 * 
	 * @param prinfo   parameters from database
	 * @param parms    parameters from driver file
	 * @throws Exception any error/invalid parameter
	 */
	PrinterPos(PrinterBean prinfo, HashMap<String, String> parms) throws Exception {
		super();
		int z_lines = prinfo.getLines(); // (printed) logical lines
		int z_height = prinfo.getHeight(); // physical
		log.fine("lines=" + z_lines + " height=" + z_height);
		// A logical line count of zero, or one larger than the physical height, is clamped to the
		// height. A height of 0 turns page tracking off.
		if (z_height > 0 && (z_lines == 0 || z_lines > z_height)) {
			z_lines = z_height;
			log.warning("invalid area size, reset to " + z_lines);
		}
		lines = z_lines;
		height = z_height;
		isdebugmode = prinfo.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_DEBUGMODE);
		esc_size2x = parms.get("size2x");
		// An empty size2x code becomes null; otherwise indexOf("") would match every line and
		// count each one twice.
		if ("".equals(esc_size2x)) {
			esc_size2x = null;
		}
		esc_cut = parms.get("cut2");
		// Defaults to 5 line feeds when the registry property is missing.
		fffoot = Helper.singleton().zenvirixCfg.intRegProperty("printer.pos.fffoot", 5);
	}

	/**
	 * add a logo image to buffer
	 * 
	 * @param key key of the logo bean
	 * @throws Exception
	 */
	@Override
	protected void cbAddLogo(int key) throws Exception {
		// Keys of zero or less mean no logo.
		if (key <= 0)
			return;
		try {
			LogoBean lb = LogoFactoryCache.singleton().getLogoBean(key);
			if (lb != null) {
				// Any failure, including the image being too large for the remaining buffer, is
				// reported as buffer exhausted.
				byte[] imgbuf = imageFlow(lb.getLogo_Image());
				System.arraycopy(imgbuf, 0, prnbuf, prnidx, imgbuf.length);
				prnidx += imgbuf.length;
			}
		} catch (Exception exc) {
			log.log(Level.SEVERE, "exception", exc);
			throw new Exception("Print buffer exhausted, check printer parameters (logo size, paper size, ...)");
		}
	}

	/**
	 * add a single line to buffer
	 * 
	 * @param string a line to print (CRLF not allowed)
	 */
	@Override
	protected void cbAddLine(String string) throws Exception {
		try {
			if (isdebugmode)
				string = String.format("%2d|", 1 + nlines) + string;
			byte[] strbuf = (string + "\n").getBytes("ISO-8859-1");
			System.arraycopy(strbuf, 0, prnbuf, prnidx, strbuf.length);
			prnidx += strbuf.length;
			nlines++;
			// Lines containing the double-size code count as two, so page padding stays in step
			// with the physical paper.
			if (esc_size2x != null && string.indexOf(esc_size2x) >= 0)
				nlines++; // double size text takes two lines
		} catch (Exception exc) {
			log.log(Level.SEVERE, "exception", exc);
			throw new Exception("Print buffer exhausted, check printer parameters (logo size, paper size, ...)");
		}
	}

	@Override
	protected boolean cbIsEoff() throws Exception {
		// A page is never full when height is zero.
		if (height > 0 && nlines >= lines)
			return true;
		return false;
	}

	/**
	 * fill the page with empty lines, then send line feeds and the cut command
	 */
	@Override
	protected void cbAddFormFeed() throws Exception {
		if (height > 0) {
			// Blank lines are added until the count lands on a multiple of the height. Blank lines
			// are counted one each, so the loop ends.
			while ((nlines % height != 0))
				cbAddLine("");
		}
		nlines = 0;
		// Without a cut command, no feed lines are sent either.
		if (esc_cut == null)
			return;
		// send fffoot line feeds
		String lines5x = "";
		for (int i = 0; i < fffoot; i++) {
			lines5x += "\n";
		}
		byte[] strbuf = (lines5x + esc_cut).getBytes("ISO-8859-1");
		System.arraycopy(strbuf, 0, prnbuf, prnidx, strbuf.length);
		prnidx += strbuf.length;
	}

	/**
	 * send EAN13
	 * 
	 * @param ean13
	 * @throws Exception
	 */
	@Override
	public void cbAddEAN13(String ean13) throws Exception {
		log.info("cbAddEAN13 ean13=" + ean13);
		// These byte sequences are written in this order, followed by the code text and a
		// terminating zero byte. None of them checks the space left in the buffer.
		byte[] eanHeightCmd = { 0x1D, 0x68, 0x60 };
		byte[] eanWidthCmd = { 0x1D, 0x48, 0x02 };
		byte[] eanHriCmd = { 0x1D, 0x66, 0x01 };
		byte[] eanPrintCmd = { 0x1D, 0x6B, 0x02 };
		byte[] eanFooterCmd = { 0x00 };
		// output
		byte[] eanBuf = null;
		eanBuf = eanHeightCmd;
		System.arraycopy(eanBuf, 0, prnbuf, prnidx, eanBuf.length);
		prnidx += eanBuf.length;

		eanBuf = eanWidthCmd;
		System.arraycopy(eanBuf, 0, prnbuf, prnidx, eanBuf.length);
		prnidx += eanBuf.length;

		eanBuf = eanHriCmd;
		System.arraycopy(eanBuf, 0, prnbuf, prnidx, eanBuf.length);
		prnidx += eanBuf.length;

		eanBuf = eanPrintCmd;
		System.arraycopy(eanBuf, 0, prnbuf, prnidx, eanBuf.length);
		prnidx += eanBuf.length;

		eanBuf = ean13.getBytes();
		System.arraycopy(eanBuf, 0, prnbuf, prnidx, eanBuf.length);
		prnidx += eanBuf.length;

		eanBuf = eanFooterCmd;
		System.arraycopy(eanBuf, 0, prnbuf, prnidx, eanBuf.length);
		prnidx += eanBuf.length;
	}

	/**
	 * Send a BufferedImage using ESC/POS GS v 0 command
	 * 
	 * <pre>
	 *   GS v 0 command
	 *   1D 76 30 0x00  0x08 00 0xf0h 00
	 *   1D 76 30 - command
	 *   0x00 - mode
	 *   0x08 00h(8bit) - x size
	 *   0xf0 00h(240bit) - y size
	 * </pre>
	 * 
	 * @param image the image to send
	 * @throws Exception
	 */
	@Override
	protected void cbAddImage(BufferedImage image) throws Exception {
		byte[] modeBuf = imageFlow(image);
		System.arraycopy(modeBuf, 0, prnbuf, prnidx, modeBuf.length);
		prnidx += modeBuf.length;
	}

	/**
	 * return the binary buffer
	 * 
	 * @return data to be sent to printer
	 */
	@Override
	protected byte[] cbGetFlow() throws Exception {
		// Only the filled part of the buffer is returned.
		byte[] flow = new byte[prnidx];
		System.arraycopy(prnbuf, 0, flow, 0, prnidx);
		return flow;
	}

	/**
	 * turn a BufferedImage to its binary form, control and graphic flow, suitable for ESC/POS GS v 0 command
	 * 
	 * <pre>
	 * Example:         "\x1d\x76\x30\x00\x0a\x00\x0a\x00".
	 *  "\x1d\x76\x30" +			// <GS> + "v" + "0"
	 * 	"\x00"         + 			// m
	 * 	char(bytes-wide)   + 		// xL
	 * 	char(bytes-wide >> 8) + 	// xH
	 * 	char(height)       + 		// yL
	 * 	char(height >> 8)  + 		// yH
	 * 	image
	 * </pre>
	 * 
	 * @param buffim the image to send
	 * @return binary buf to be send to printer
	 * @throws Exception
	 */
	private byte[] imageFlow(BufferedImage buffim) throws Exception {
		byte[] buf = null;
		// header
		byte[] mode = { 0x1D, 0x76, 0x30, 0x00 }; // do gs v 0 command
		try {
			// Every image is enlarged 2.5 times before it is turned into a bitmap, logos included.
			buffim = PrinterHelper.rescaleDpi(buffim);
			int ww = buffim.getWidth();
			int hh = buffim.getHeight();
			log.fine("ww=" + ww + " hh=" + hh);
			int xL, xH, yL, yH;
			int k = 0;
			// The width is sent in bytes, rounded up: 21 pixels give 3 bytes. Both sizes are split
			// into low and high bytes, so 300 becomes 0x2C and 0x01.
			xL = ((ww + 7) / 8) & 0x00ff;
			xH = (((ww + 7) / 8) >> 8) & 0x00ff;
			yL = hh & 0x00ff;
			yH = (hh >> 8) & 0x00ff;
			// total buffer len (mode/wh=4 header plus graphic flow whitch is a bitmask)
			buf = new byte[mode.length + 4 + ((((ww + 7) / 8) * hh))];
			log.fine("buf.length=" + buf.length);

			// prepare mode/wh= 4 bytes
			System.arraycopy(mode, 0, buf, k, mode.length);
			k += mode.length;
			buf[k++] = (byte) xL; // x size in bit byte m=0
			buf[k++] = (byte) xH;
			buf[k++] = (byte) yL; // y size in bit byte m=0
			buf[k++] = (byte) yH;

			for (int y = 0; y < hh; y++) {
				for (int x = 0; x < ww; x += 8) {
					int data = 0x00;
					for (int bit = 0; bit < 8; bit++) {
						data = data << 1;
						// Bits past the right edge stay 0 but are still shifted, so the pixels
						// stay aligned to the most significant bit.
						if (x + bit >= ww)
							continue;
						int luma = imgLuma(buffim.getRGB(x + bit, y));
						// Dark pixels, with a luma below 128, set a bit and are printed.
						if (luma < 128)
							data |= 0x01;
					}
					buf[k++] = (byte) data;
				} // x+bit-row
			} // y scanline
		} catch (Exception ex) {
			log.log(Level.SEVERE, "exception", ex);
			throw new Exception("Unable to print logo");
		}
		return buf;
	}

	/**
	 * image luma calculation for monochrome conversion
	 * 
	 * @param pixel
	 * @return int pixel luma value
	 */
	private int imgLuma(int pixel) {
		int alpha = (pixel >> 24) & 0xff;
		int red = (pixel >> 16) & 0xff;
		int green = (pixel >> 8) & 0xff;
		int blue = (pixel >> 0) & 0xff;
		// mostly transparent pixels are converted to white
		if (alpha < 128) // transparent
			return 255;
		// Weights of 30, 59 and 11 percent; pure red gives 255*30/100 = 76, so it prints black.
		return ((red * 30) + (green * 59) + (blue * 11)) / 100;
	}
}
