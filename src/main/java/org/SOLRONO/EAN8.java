package org.SOLRONO;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Class to create EAN 8 barcode graphic.
 *
 */
public class EAN8
{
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
	 * Whether the digits are drawn under the bars.
	 */
	private boolean drawStringCode = true;
	
	/**
	 * first digit width
	 */
	private int firstDigitWidth;
	
	private int starty,actualx;
	
	private BufferedImage zeImage;

	/**
	 * Widths in units of space, bar, space, bar for digits 0 to 9; the right half reads them in
	 * the same order but starts with a bar.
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
	 * @param value string EAN8, must have 8 digits (7 digits and the key).
	 * @param height of the total graphic (bar and digit string).
	 * @throws MalformedEANException
	 */
	public EAN8(String value, int height) throws MalformedEANException
	{
		this.height = height;
		font = null;
		setValue(value);
	}
	
	
	public EAN8(String value, int height, Color barColor, Color spaceBarColor, Color bckColor, int pixWidth, Font font, Color fontColor) throws MalformedEANException
	{
		this(value,height);
		this.barColor = barColor;
		this.spaceBarColor = spaceBarColor;
		this.bckColor = bckColor;
		this.pixWidth = pixWidth;
		this.font = font;
		this.fontColor = fontColor;
	}
	
	/**
	 * Calculate the key of EAN
	 * @param value string of 7 digits
	 * @return key of the EAN8 (second part of EAN8)
	 * @throws MalformedEANException
	 */
	public static String calculateKey(String value) throws MalformedEANException
	{
		int key = 0;
		// Only exactly seven ASCII digits are accepted; any other length or character throws.
		if(!value.matches("[0-9]{7}"))
		{
			throw new MalformedEANException("Impossible EAN8 value");
		}
		else
		{
			for(int i = 0;i<7;i++)
			{
				int newInt = Integer.parseInt(value.substring(i,i+1));
				// Weights are the reverse of EAN13: odd positions weigh 1 and even positions weigh
				// 3, so the last of the seven digits weighs 3.
				if(i%2!=0)
				{
					key += newInt; 
				}
				else
				{
					key += 3 * newInt;
				}
			}
			// A sum of 45 gives (10-5)%10 = 5, a sum of 50 gives 0.
			key = (10 - (key%10))%10;
			return String.valueOf(key);
		}
	}

	/**
	 * @return BufferedImage
	 */
	public BufferedImage drawItNow()
	{
		// Must run first: it creates the image and graphics and sets barHeight and fontHeight.
		recalculateDimensionsAndPrepareGraphic();
		int startx = 0;
		starty = 0;
		int ypostext = barHeight + 2 + fontHeight;
		// Bars start at the left edge, since EAN8 draws no leading digit.
		actualx = startx;
		
		// set the background color
		graphics.setColor(bckColor);
		graphics.fillRect(startx, starty, width, height);
		
		
		// draw the first guardbar
		drawNormalGuardBar(1);
		drawSpaceGuardBar(1);
		drawNormalGuardBar(1);

		// All four left digits use the single table, with no pattern selected by a first digit.
		for(int i = 0;i<4;i++)
		{
			int tmpnum = Integer.parseInt(value.substring(i,i+1));
			
			if(drawStringCode)
			{
				graphics.setColor(getFontColor());
				graphics.drawString(value.substring(i,i+1),actualx,ypostext);
			}
			int[] tmpTabA;
			tmpTabA = CodeFromFirstDigitA[tmpnum];	
			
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
		
		for(int i = 4;i<8;i++)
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
		// 68 units: 3 + 28 + 5 + 28 + 3 for guards and eight 7-unit digits, plus 1 unit left over.
		// With pixWidth 3 this gives 204 pixels.
		width = 68 * pixWidth;
		if(drawStringCode)
		{
			zeImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
			graphics	= zeImage.getGraphics();
	
			if(font == null)
			{
				// A font is made from the graphics default at 9 points only when none was given;
				// it is stored, so later drawings reuse it.
				font = graphics.getFont().deriveFont(9.0f);
			}
			
			graphics.setFont(font);
			fontHeight = graphics.getFontMetrics().getHeight() - graphics.getFontMetrics().getDescent() ; 
		}
		else
		{
			// Without text, 5 pixels are still kept below the bars.
			fontHeight = 5;
			zeImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
			graphics	= zeImage.getGraphics();
		}
		
		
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
		if(!value.matches("[0-9]{8}"))
		{
			throw new MalformedEANException("Impossible EAN8 value : 8 digits needed");
		}
		String tmp = EAN8.calculateKey(value.substring(0, 7));
		// The last digit must equal the key computed from the first seven.
		if(tmp.compareTo(value.substring(7)) != 0)
		{
			throw new MalformedEANException("Impossible EAN8 value : key is wrong, the good key is : " + tmp);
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
}
