import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The logo animation of the first screen. image holds its pictures stacked vertically, width by
 * height each; while active, every advance steps to the next picture, wrapping. It paints only
 * inside the area it was created with.
 */
public final class IntroAnimation
{
	public Image image;
	public int frame;
	public int width;
	public int height;
	private final int frames;
	private final int areaX, areaY, areaWidth, areaHeight;
	private boolean active;

	public IntroAnimation(Image image, int x, int y, int w, int h, int frames)
	{
		this.image = image;
		this.frames = frames;
		areaX = x;
		areaY = y;
		areaWidth = w;
		areaHeight = h;
		if (image != null)
		{
			width = image.getWidth();
			height = image.getHeight() / frames;
		}
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void advance()
	{
		if (active)
			frame++;
	}

	public void draw(Graphics g, int x, int y)
	{
		if (image == null)
			return;
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		g.clipRect(x, y, width, height);
		g.drawImage(image, x, y - frame % frames * height, Graphics.TOP | Graphics.LEFT);
		g.setClip(areaX, areaY, areaWidth, areaHeight);
	}
}
