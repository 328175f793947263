import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class HelpPage {

	/** Text to lay out */
	private String text="";

	/** Laid out lines */
	private Vector lines=new Vector();

	/** Page font */
	private Font font=null;

	/** Page area */
	private int left=0;
	private int top=0;

	/** Lines that fit the area's height */
	private int pageLines=1;

	/** First line shown */
	public int scrollPos=0;

	/** Starts over, back to the top */
	final public void reset() {
		lines.removeAllElements();
		scrollPos=0;
	}

	/** Sets the text to lay out */
	final public void setText(String text) {
		this.text=text;
	}

	/** Sets the page area and word-wraps the text to fit it */
	final public void setArea(int left, int top, int right, int bottom, int fontSize) {
		this.left=left;
		this.top=top;

		font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		pageLines=(bottom-top)/font.getHeight();
		if (pageLines<1) {
			pageLines=1;
		}

		lines.removeAllElements();

		int start=0;
		while (start<text.length()) {
		// take the paragraph up to the next line break
			int end=text.indexOf('\n', start);
			if (end<0) {
				end=text.length();
			}

			wrap(text.substring(start, end), right-left);
			start=end+1;
		}

		scroll(0);
	}

	/** Breaks a paragraph into lines no wider than width */
	final private void wrap(String paragraph, int width) {
		int start=0;

		do {
			int end=start;
			int next=start;

		// extend the line word by word while it fits
			while (next<paragraph.length()) {
				int space=paragraph.indexOf(' ', next+1);
				if (space<0) {
					space=paragraph.length();
				}

				if (end>start && font.substringWidth(paragraph, start, space-start)>width) {
					break;
				}

				end=space;
				next=space;
			}

			lines.addElement(paragraph.substring(start, end));

		// skip the space at the break
			start=end+1;
		} while (start<paragraph.length());
	}

	/** Moves the first line shown, kept within the text */
	final public void scroll(int delta) {
		scrollPos+=delta;

		if (scrollPos>lines.size()-pageLines) {
			scrollPos=lines.size()-pageLines;
		}

		if (scrollPos<0) {
			scrollPos=0;
		}
	}

	/** Shows the previous screenful */
	final public void prevPage() {
		scroll(-pageLines);
	}

	/** Shows the next screenful */
	final public void nextPage() {
		scroll(pageLines);
	}

	/** Draws the lines from scrollPos in the current colour; the flags are not needed */
	final public void draw(Graphics g, boolean flag1, boolean flag2) {
		g.setFont(font);

		for (int i=0; i<pageLines && scrollPos+i<lines.size(); i++) {
			g.drawString((String)lines.elementAt(scrollPos+i), left, top+i*font.getHeight(), Graphics.TOP|Graphics.LEFT);
		}
	}
}
