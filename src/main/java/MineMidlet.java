import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class MineMidlet {

	/** Tile dimensions */
	private int tileWidth=0;
	private int tileHeight=0;

	/** Image slots: image, first tile number, tiles per row, tile count */
	private Image[] images=null;
	private int[] firstTiles=null;
	private int[] rowTiles=null;
	private int[] tileCounts=null;

	/** Tile that draws nothing */
	private int emptyTile=0;

	/** Grid position */
	private int gridX=0;
	private int gridY=0;

	/** Tile map */
	private short[] map=null;
	private int cols=0;

	/** Tiles painted by the last draw, -1 for none */
	private short[] drawn=null;

	/** Class constructor */
	public MineMidlet(int tileWidth, int tileHeight, int imageCount, int tileCount, int emptyTile) {
		this.tileWidth=tileWidth;
		this.tileHeight=tileHeight;
		this.emptyTile=emptyTile;

		images=new Image[imageCount];
		firstTiles=new int[imageCount];
		rowTiles=new int[imageCount];
		tileCounts=new int[imageCount];
	}

	/** Places the grid on the screen */
	final public void setBounds(int x, int y, int w, int h) {
		gridX=x;
		gridY=y;
	}

	/** Cuts an image into tiles numbered from first, returns the last number used */
	final public int addImage(int first, Image img) {
		int slot=0;
		while (images[slot]!=null) {
			slot++;
		}

		images[slot]=img;
		firstTiles[slot]=first;
		rowTiles[slot]=img.getWidth()/tileWidth;
		tileCounts[slot]=rowTiles[slot]*(img.getHeight()/tileHeight);

		return first+tileCounts[slot]-1;
	}

	/** Frees the slot that holds an image */
	final public void setImage(Image img) {
		for (int i=0; i<images.length; i++) {
			if (images[i]==img) {
				images[i]=null;
			}
		}
	}

	/** Sets the tile map */
	final public void setMap(short[] map, int cols, int rows) {
		this.map=map;
		this.cols=cols;
		drawn=new short[cols*rows];
		clear();
	}

	/** Makes the next draw paint every cell */
	final public void clear() {
		for (int i=0; i<drawn.length; i++) {
			drawn[i]=-1;
		}
	}

	/** Paints each cell whose tile changed since the last draw */
	final public void draw(Graphics g) {
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipWidth=g.getClipWidth();
		int clipHeight=g.getClipHeight();

		for (int i=0; i<drawn.length; i++) {
			int tile=map[i];

			if (tile==drawn[i]) {
				continue;
			}

			drawn[i]=(short)tile;

			if (tile==emptyTile) {
				continue;
			}

		// find the image holding the tile
			for (int s=0; s<images.length; s++) {
				if (images[s]!=null && tile>=firstTiles[s] && tile<firstTiles[s]+tileCounts[s]) {
					int x=gridX+(i%cols)*tileWidth;
					int y=gridY+(i/cols)*tileHeight;
					int piece=tile-firstTiles[s];

					g.setClip(x, y, tileWidth, tileHeight);
					g.drawImage(images[s], x-(piece%rowTiles[s])*tileWidth, y-(piece/rowTiles[s])*tileHeight, Graphics.TOP|Graphics.LEFT);
				}
			}
		}

	// restore the caller's clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
