/*
 * Builds, scrolls and draws a vertical text menu. setMenu picks the item ids for a menu number,
 * sets how many fit in the visible window and resolves each label from Game.saveSettings strings;
 * refreshLabels re-reads them after a setting changes. moveSelection moves selectedIndex with
 * wrap-around and slides firstVisible so the selection stays in the window. drawMenu renders
 * visibleCount items from firstVisible, highlights the selected one and draws arrows when items
 * are hidden above or below. The arrow image is static and shared by all instances, loaded lazily
 * and cleared by reset.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView
{
	public int menuId;
	public int[] itemIds;
	public String[] itemLabels;
	public int firstVisible;
	public int visibleCount;
	public int selectedIndex;
	public int contentWidth;

	public static Image arrowImage;

	public MenuView()
	{
		loadArrowImage();
	}

	private static void loadArrowImage()
	{
		try
		{
			if (arrowImage == null)
				arrowImage = Image.createImage("/menuArrows_up.png");
		}
		catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Also sets visibleCount as a side effect. Only menus 0 to 4 build a list; any other value
	 * leaves items null, so callers must pass one of those.
	 */
	private int[] buildItemIds(int menu)
	{
		int[] items = null;
		int visible = 0;
		switch (menu)
		{
			case 0:
				items = new int[Game.choiceIds.length];
				for (int i = 0; i < Game.choiceIds.length; i++)
				{
					// choice ids 0..7 map to item ids 1..8, others stay 0
					if ((Game.choiceIds[i] >= 0) && (Game.choiceIds[i] <= 7))
						items[i] = Game.choiceIds[i] + 1;
				}
				visible = 5;
				break;
			case 1:
				items = new int[] {10, 11, 12, 13, 14};
				break;
			case 2:
				items = new int[] {20, 21};
				break;
			case 3:
				// Item 27 is offered only when there is more than one choice.
				if (Game.choiceIds.length > 1)
					items = new int[] {25, 26, 27};
				else
					items = new int[] {25, 26};
				break;
			case 4:
				items = new int[] {30, 31, 32, 33};
				break;
		}

		// Only menu 0 limits the window; for example, 8 choices give visibleCount 5, while 3
		// choices give 3.
		if (visible == 0)
		{
			visibleCount = items.length;
		}
		else if ((visible < items.length) && (visible > 0))
		{
			visibleCount = visible;
		}
		else
			visibleCount = items.length;

		return items;
	}

	/**
	 * Ids 1 to 8 read strings 0 to 7; ids outside the cases get the fixed fallback text.
	 */
	private static String getItemLabel(int id)
	{
		switch (id)
		{
			case 1:
				return Game.saveSettings.getString(0);
			case 2:
				return Game.saveSettings.getString(1);
			case 3:
				return Game.saveSettings.getString(2);
			case 4:
				return Game.saveSettings.getString(3);
			case 5:
				return Game.saveSettings.getString(4);
			case 6:
				return Game.saveSettings.getString(5);
			case 7:
				return Game.saveSettings.getString(6);
			case 8:
				return Game.saveSettings.getString(7);
			case 10:
				return Game.saveSettings.getString(16);
			case 11:
				return Game.saveSettings.getString(17);
			case 12:
				return Game.saveSettings.getString(18);
			case 13:
				return Game.saveSettings.getString(19);
			case 14:
				return Game.saveSettings.getString(14);
			case 20:
				return Game.saveSettings.getString(20);
			case 21:
				return Game.saveSettings.getString(21);
			case 25:
			{
				String text = Game.saveSettings.getString(22);
				// Appends string 11 when Game.soundEnabled is true, otherwise string 12; case 26
				// does the same with Game.pollKeysDebounced.
				return (Game.soundEnabled) ? (text + ": " + Game.saveSettings.getString(11)) : (text + ": " + Game.saveSettings.getString(12));
			}
			case 26:
			{
				String text = Game.saveSettings.getString(23);
				return (Game.pollKeysDebounced) ? (text + ": " + Game.saveSettings.getString(11)) : (text + ": " + Game.saveSettings.getString(12));
			}
			case 27:
				return Game.saveSettings.getString(28);
			case 30:
				return Game.saveSettings.getString(24);
			case 31:
				return Game.saveSettings.getString(25);
			case 32:
				return Game.saveSettings.getString(26);
			case 33:
				return Game.saveSettings.getString(27);
		}
		return "MENU ITEM INDEFINIDO";
	}

	public final void refreshLabels()
	{
		itemLabels = new String[itemIds.length];
		for (int i = 0; i < itemIds.length; i++)
			itemLabels[i] = getItemLabel(itemIds[i]);
	}
	
	/**
	 * Starts at the top of the list; contentWidth stays 0 until measureMenu runs.
	 */
	public final void setMenu(int menu)
	{
		loadArrowImage();
		
		menuId = menu;
		firstVisible = selectedIndex = 0;

		itemIds = buildItemIds(menuId);
		itemLabels = new String[itemIds.length];
		for (int i = 0; i < itemIds.length; i++)
			itemLabels[i] = getItemLabel(itemIds[i]);

		contentWidth = 0;
	}

	/**
	 * Returns the y of the selected item, or 0 if the selection is outside the window, and returns
	 * y unchanged when no menu is set. Each next item starts at the value returned by
	 * fontRenderer.draw plus itemSpacing.
	 */
	public final int drawMenu(Graphics g, int x, int y, int anchor, int itemSpacing,
			int selectedTextColor, int selectedBackColor, int normalTextColor)
	{
		if (menuId == -1)
			return y;

		int selectedY = 0;
		Game.prepareDraw();
		int drawW = 0;
		int drawY = y;
		for (int i = 0; i < visibleCount; i++)
		{
			boolean backFlag = false;

			Painter.setColor(normalTextColor);
			if ((i + firstVisible) == selectedIndex)
			{
				backFlag = true;
				Painter.setColor(selectedBackColor);
				selectedY = drawY;
			}

			drawW = Game.fontRenderer.draw(g, itemLabels[i + firstVisible], x, drawY, anchor,
					Game.maxOffset, 0, (backFlag) ? selectedTextColor : -1);

			drawY = drawW + itemSpacing;
		}
		// Removes the trailing spacing, so drawY is the end of the last item and the down arrow
		// sits 5 pixels past it.
		drawY -= itemSpacing;

		// The up arrow is centred on x, above the first item, and shown only when items are hidden
		// above; Game.swingX offsets the two arrows in opposite directions.
		if ((visibleCount < itemIds.length) &&
				(firstVisible > 0) && (arrowImage != null))
		{
			Game.drawImage(g, arrowImage, x - (arrowImage.getWidth() >> 1),
					(y - arrowImage.getHeight() - 5) - Game.swingX, 0);
		}

		if ((visibleCount < itemIds.length) &&
				((firstVisible + visibleCount) < itemIds.length) &&  (arrowImage != null))
		{
			// The down arrow is the same image drawn with transform 3 below the last item.
			Game.drawImageTransformed(g, arrowImage, x - (arrowImage.getWidth() >> 1),
					(drawY + 5) + Game.swingX, 3, 0);
		}

		return selectedY;
	}

	public final void measureMenu(int itemSpacing, int selectedBackColor, int normalTextColor)
	{
		if (menuId == -1)
			return;

		int drawW = 0;
		for (int i = 0; i < visibleCount; i++)
		{
			Painter.setColor(normalTextColor);
			if ((i + firstVisible) == selectedIndex) Painter.setColor(selectedBackColor);

			// For example, three items measuring 12 with spacing 4 give 3 × 16 - 4 = 44.
			drawW += Game.fontRenderer.measure(itemLabels[i + firstVisible], Game.maxOffset, 0) + itemSpacing;
		}
		drawW -= itemSpacing;

		contentWidth = drawW;
	}

	/**
	 * Direction 0 moves up and 1 moves down; other values do nothing.
	 */
	public final void moveSelection(int dir)
	{
		boolean scroll = false;
		if (visibleCount < itemIds.length)
			scroll = true;

		if (dir == 0)
		{
			// Scrolls up one row before stepping when the selection is at the top of the window
			// and rows are hidden above.
			if ((scroll) && (firstVisible > 0) && (selectedIndex == firstVisible))
				firstVisible--;
			selectedIndex--;
			if (selectedIndex < 0)
			{
				// Wrapping up from item 0 selects the last item; for example, 8 items with 5
				// visible give selectedIndex 7 and firstVisible 3.
				selectedIndex = itemIds.length - 1;
				if (scroll)
					firstVisible = itemIds.length - visibleCount;
				else
					firstVisible = 0;
			}
		}
		else if (dir == 1)
		{
			selectedIndex++;
			// Scrolls down once the selection passes the bottom of the window and more items remain below.
			if ((scroll) && (selectedIndex >= firstVisible + visibleCount) && ((firstVisible + visibleCount) < itemIds.length))
				firstVisible++;

			// Past the last item, selection and window return to the top.
			if (selectedIndex >= itemIds.length)
			{
				firstVisible = selectedIndex = 0;
			}
		}
	}

	public final void reset()
	{
		firstVisible = selectedIndex = 0;
		// Clears the image shared by every instance, and itemLabels becomes null, so setMenu must
		// run before drawing again.
		arrowImage = null;
		itemLabels = null;
	}
}
