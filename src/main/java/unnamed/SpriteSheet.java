/*
 * Stores an image path until load is called; the frame arrays describe source rectangles and are
 * filled outside this class.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	public Image image;	
	public short[] sourceX;
	public short[] sourceY;
	public short[] widths;
	public short[] heights;
	public short[] frameStarts;
	private String path;	

	public SpriteSheet(String path) {
		this.path = path;
	}

	/**
	 * A failed load prints the path and leaves image null.
	 */
	public final void load() {
		try {
			image = Image.createImage(this.path);
		}
		catch (Exception e ) 
		{
			System.out.println("no se puede cargar imagen: "+path);
		}
	}
}
