package org.SOLRONO;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Class to create EAN 13 barcode graphic.
 *
 */
public class EAN13
{
	/**
	 * space between left most digit and first left digit of the barcode.
	 */
	private int HorizontalSpaceAfterFirstDigit = 2;

	/**
	 * Vertical space between bars and the digits string.
	 */
	private static final int VSPACEBETWEENBARANDDIGITS = 5;

	/**
	 * Color of bars (background is spaceBarColor)
	 */
	private Color barColor = Color.black;
	
	/**
	 * Color of space between bars (background is barColor)
	 */
	private Color spaceBarColor = Color.white;
	
	/**
	 * Background color.
	 */
	private Color bckColor = Color.white;
	
	private Color fontColor = Color.black;
	
	/**
	 * java.awt.Graphics to draw.
	 */
	private Graphics graphics;
	
	/**
	 * Number of pixel for one "unit", one processor "bar" is 1 to 4 units.
	 */
	private int pixWidth = 1;
	
	/**
	 * Font used to draw digits.
	 */
	private Font font;
	
	/**
	 * The core of the object : EAN value string.
	 */
	private String value;
	
	/**
	 * Total width.
	 */
	private int width;
	
	/**
	 * Total height.
	 */
	private final int height;
	
	/**
	 * Height of the string drawn representing EAN
	 */
	private int fontHeight;
	
	/**
	 * Height of bars 
	 */
	private int barHeight;
	
	/**
	 * width without the first digit.
	 */
	private int widthWithoutDigitWidth;
	
	/**
	 * Whether the digits are drawn under the bars.
	 */
	private boolean drawStringCode = true;
	
	/**
	 * first digit width
	 */
	private int firstDigitWidth;
	
	/**
	 * Drawing cursor: every bar and guard bar drawn advances actualx by its own width.
	 */
	private int starty,actualx;
	
	private BufferedImage zeImage;

	/**
	 * Widths in units of bar, space, bar, space for digits 0 to 9; the left half draws them
	 * starting with a space, the right half starting with a bar.
	 */
	private final int[][] CodeFromFirstDigitA =	{{3,2,1,1},
												{2,2,2,1},
												{2,1,2,2},
												{1,4,1,1},
												{1,1,3,2},
												{1,2,3,1},
												{1,1,1,4},
												{1,3,1,2},
												{1,2,1,3},
												{3,1,1,2}};

	/**
	 * Second table of widths for digits 0 to 9, used only in the left half when the first digit
	 * selects it.
	 */
	private final int[][] CodeFromFirstDigitB =	{{1,1,2,3},
												{1,2,2,2},
												{2,2,1,2},
												{1,1,4,1},
												{2,3,1,1},
												{1,3,2,1},
												{4,1,1,1},
												{2,1,3,1},
												{3,1,2,1},
												{2,1,1,3}};

	/**
	 * Indexed by the first digit; entry i tells whether left digit i+1 uses the first table (true)
	 * or the second (false), so the first digit is carried by this pattern and is never drawn as
	 * bars.
	 */
	private final boolean	[][] useTabA = {{true,true,true,true,true,true},
									{true,true,false,true,false,false},
									{true,true,false,false,true,false},
									{true,true,false,false,false,true},
									{true,false,true,true,false,false},
									{true,false,false,true,true,false},
									{true,false,false,false,true,true},
									{true,false,true,false,true,false},
									{true,false,true,false,false,true},
									{true,false,false,true,false,true}};


	/**
	 * @param value string EAN13, must have 13 digits (12 digits and the key).
	 * @param height of the total graphic (bar and digit string).
	 * @param font
	 * @throws MalformedEANException
	 */
	public EAN13(String value, int height, Font font) throws MalformedEANException
	{
		this.height = height;
		this.font = font;
		setValue(value);
	}
	
	
	/**
	 * The font is also set by the delegated constructor; assigning it again here has no further
	 * effect.
	 */
	public EAN13(String value, int height, Color barColor, Color spaceBarColor, Color bckColor, int pixWidth, Font font, Color fontColor) throws MalformedEANException
	{
		this(value,height,font);
		this.barColor = barColor;
		this.spaceBarColor = spaceBarColor;
		this.bckColor = bckColor;
		this.pixWidth = pixWidth;
		this.font = font;
		this.fontColor = fontColor;
	}
	
	/**
	 * Calculate the key of EAN
	 * @param value string of 12 digits
	 * @return key of the EAN13 (second part of EAN13)
	 * @throws MalformedEANException
	 */
	public static String calculateKey(String value) throws MalformedEANException
	{
		int key = 0;
		// Only exactly twelve ASCII digits are accepted; any other length or character throws.
		if(!value.matches("[0-9]{12}"))
		{
			throw new MalformedEANException("Impossible EAN13 value");
		}
		else
		{
			for(int i = 0;i<12;i++)
			{
				int newInt = Integer.parseInt(value.substring(i,i+1));
				// Even positions weigh 1 and odd positions weigh 3, counting from the first digit.
				if(i%2==0)
				{
					
					key += newInt; 
				}
				else
				{
					key += 3 * newInt;
				}
			}
			// Turns the weighted sum into the digit that brings it to a multiple of ten; a sum of
			// 60 gives (10-0)%10 = 0, a sum of 57 gives 3.
			key = (10 - (key%10))%10;
			return String.valueOf(key);
		}
	}

	/**
	 * @return BufferedImage
	 */
	public BufferedImage drawItNow()
	{
		// Must run first: it creates the image and graphics and sets barHeight and fontHeight,
		// which every later step reads.
		recalculateDimensionsAndPrepareGraphic();
		int startx = 0;
		starty = 0;
		// The text baseline sits 2 pixels under the bars plus the font height.
		int ypostext = barHeight + 2 + fontHeight;
		// Bars start after the first digit text and the gap that follows it.
		actualx = startx + firstDigitWidth + getHorizontalSpaceAfterFirstDigit();
		boolean[] firstTabKey = useTabA[Integer.parseInt(value.substring(0,1))];
		// set the background color
		graphics.setColor(bckColor);
		graphics.fillRect(startx, starty, width, height);
		
		if(drawStringCode)
		{
			graphics.setColor(getFontColor());
			graphics.drawString(value.substring(0,1),startx,ypostext);
		}
		
		// draw the guardbar
		drawNormalGuardBar(1);
		drawSpaceGuardBar(1);
		drawNormalGuardBar(1);

		for(int i = 0;i<6;i++)
		{
			int tmpnum = Integer.parseInt(value.substring(i+1,i+2));
			
			if(drawStringCode)
			{
				graphics.setColor(getFontColor());
				graphics.drawString(value.substring(i+1,i+2),actualx,ypostext);
			}
			int[] tmpTabA;
			if(firstTabKey[i])
			{
				tmpTabA = CodeFromFirstDigitA[tmpnum];	
			}
			else
			{
				tmpTabA = CodeFromFirstDigitB[tmpnum];
			}
			
			for(int j = 0;j<4;j++)
			{
				if(j%2==0)
				{
					drawSpaceBar(tmpTabA[j]);
				}
				else
				{
					drawNormalBar(tmpTabA[j]);
				}
				
			}
		}

		// draw the middle guardbar
		drawSpaceGuardBar(1);
		drawNormalGuardBar(1);
		drawSpaceGuardBar(1);
		drawNormalGuardBar(1);
		drawSpaceGuardBar(1);
		
		for(int i = 7;i<13;i++)
		{
			int tmpnum = Integer.parseInt(value.substring(i,i+1));
			if(drawStringCode)
			{
				graphics.setColor(getFontColor());
				graphics.drawString(value.substring(i,i+1),actualx,ypostext);
			}
			int[] tmpTabA = CodeFromFirstDigitA[tmpnum];
			for(int j = 0;j<4;j++)
			{
				// Right half swaps the order: bar first, then space.
				if(j%2==1)
				{
					drawSpaceBar(tmpTabA[j]);
				}
				else
				{
					drawNormalBar(tmpTabA[j]);
				}
				
			}
		}
		// end of job : final guardbar
		drawNormalGuardBar(1);
		drawSpaceGuardBar(1);
		drawNormalGuardBar(1);
		return zeImage;
	}
	
	
	private void drawNormalBar(int a)
	{
		drawSpaceOrNormalBar(false,a);
	}
	private void drawSpaceBar(int a)
	{
		drawSpaceOrNormalBar(true,a);
	}
	private void drawSpaceOrNormalBar(boolean isSpaceBar, int unit)
	{
		if(isSpaceBar)
		{
			graphics.setColor(spaceBarColor);
		}
		else
		{
			graphics.setColor(barColor);
		}
		
		graphics.fillRect(actualx,starty,pixWidth * unit,barHeight);
		
		actualx += pixWidth * unit;
	}
	
	private void drawNormalGuardBar(int a)
	{
		drawSpaceOrNormalGuardBar(false,a);
	}
	private void drawSpaceGuardBar(int a)
	{
		drawSpaceOrNormalGuardBar(true,a);
	}	
	private void drawSpaceOrNormalGuardBar(boolean isSpaceBar, int unit)
	{
		if(isSpaceBar)
		{
			graphics.setColor(spaceBarColor);
		}
		else
		{
			graphics.setColor(barColor);
		}
		
		graphics.fillRect(actualx,starty,pixWidth * unit,height);
		
		actualx += pixWidth * unit;
	}
	
	private void recalculateDimensionsAndPrepareGraphic()
	{
		// 95 units: 3 + 42 + 5 + 42 + 3 for guards and twelve 7-unit digits. With pixWidth 2 this
		// gives 190 pixels.
		widthWithoutDigitWidth = 95 * pixWidth;
		
		if(drawStringCode)
		{
			// Measured in the configured font, or in a scratch graphics's default font without one.
			Graphics scratch = (new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB)).getGraphics();
			firstDigitWidth = scratch.getFontMetrics(font == null ? scratch.getFont() : font).stringWidth(value.substring(0,1));
			zeImage = new BufferedImage(firstDigitWidth + getHorizontalSpaceAfterFirstDigit() + widthWithoutDigitWidth,height,BufferedImage.TYPE_INT_ARGB);
			graphics	= zeImage.getGraphics();
	
			if(font == null)
			{
				font = graphics.getFont().deriveFont(9.0f);
			}
			
			graphics.setFont(font);
			// Ascent plus leading, leaving out the descent.
			fontHeight = graphics.getFontMetrics().getHeight() - graphics.getFontMetrics().getDescent() ; 
		}
		else
		{
			firstDigitWidth = 0;
			// Without text, 5 pixels are still kept below the bars.
			fontHeight = 5;
			zeImage = new BufferedImage(firstDigitWidth + getHorizontalSpaceAfterFirstDigit() + widthWithoutDigitWidth,height,BufferedImage.TYPE_INT_ARGB);
			graphics	= zeImage.getGraphics();
		}
		
		
		width = firstDigitWidth + getHorizontalSpaceAfterFirstDigit() + widthWithoutDigitWidth;
		// A height under fontHeight + 5 gives a zero or negative bar height.
		barHeight = height - fontHeight - VSPACEBETWEENBARANDDIGITS;
	}
	
	
	
	
	public Color getBarColor()
	{
		return barColor;
	}
	public void setBarColor(Color barColor)
	{
		this.barColor = barColor;
	}
	public Color getSpaceBarColor()
	{
		return spaceBarColor;
	}
	public void setSpaceBarColor(Color spaceBarColor)
	{
		this.spaceBarColor = spaceBarColor;
	}
	public Color getBckColor()
	{
		return bckColor;
	}
	public void setBckColor(Color bckColor)
	{
		this.bckColor = bckColor;
	}
	public int getPixWidth()
	{
		return pixWidth;
	}
	public void setPixWidth(int pixWidth)
	{
		this.pixWidth = pixWidth;
	}
	public Font getFont()
	{
		return font;
	}
	public void setFont(Font font)
	{
		this.font = font;
	}
	public String getValue()
	{
		return value;
	}
	/**
	 * The value is stored only after it is checked, so a value that throws keeps the old one.
	 */
	public void setValue(String value) throws MalformedEANException
	{
		if(!value.matches("[0-9]{13}"))
		{
			throw new MalformedEANException("Impossible EAN13 value : 13 digits needed");
		}
		String tmp = EAN13.calculateKey(value.substring(0, 12));
		// The last digit must equal the key computed from the first twelve.
		if(tmp.compareTo(value.substring(12)) != 0)
		{
			throw new MalformedEANException("Impossible EAN13 value : key is wrong, the good key is : " + tmp);
		}
		this.value = value;
	}


	public boolean isDrawStringCode() {
		return drawStringCode;
	}


	public void setDrawStringCode(boolean drawStringCode) {
		this.drawStringCode = drawStringCode;
	}


	public Color getFontColor() {
		return fontColor;
	}


	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}

	public int getHorizontalSpaceAfterFirstDigit() {
		return HorizontalSpaceAfterFirstDigit;
	}

	public void setHorizontalSpaceAfterFirstDigit(int hsl) {
		HorizontalSpaceAfterFirstDigit = hsl;
	}
}
