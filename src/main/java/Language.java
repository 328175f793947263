import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

final public class Language {

	/** Resource name prefix */
	private String prefix=null;

	/** Display names of the languages, in list order */
	public Vector names=null;

	/** Selected language name, null until one is selected */
	public String current=null;

	/** Texts of the loaded language */
	private Hashtable texts=null;

	/** Class constructor: reads the language list and the first language's texts */
	public Language(String prefix) {
		this.prefix=prefix;
		names=readLines("/"+prefix+".txt");
		texts=readTexts(0);
	}

	/** Returns the number of languages */
	final public int count() {
		return names.size();
	}

	/** Loads the texts of the named language */
	final public void select(String name) {
		int index=names.indexOf(name);

		if (index>=0) {
			texts=readTexts(index);
			current=name;
		}
	}

	/** Returns the text of a key */
	final public String get(String key) {
		return (String)texts.get(key);
	}

	/** Returns the text of a key */
	final public String getString(String key) {
		return get(key);
	}

	/** Reads the key=value lines of a language's texts */
	final private Hashtable readTexts(int index) {
		Hashtable table=new Hashtable();
		Vector lines=readLines("/"+prefix+index+".txt");

		for (int i=0; i<lines.size(); i++) {
			String line=(String)lines.elementAt(i);
			int split=line.indexOf('=');

			if (split>0) {
				table.put(line.substring(0, split), unescape(line.substring(split+1)));
			}
		}

		return table;
	}

	/** Turns each \n of a text into a line break */
	final private String unescape(String text) {
		StringBuffer out=new StringBuffer(text.length());

		for (int i=0; i<text.length(); i++) {
			char chr=text.charAt(i);

			if (chr=='\\' && i+1<text.length() && text.charAt(i+1)=='n') {
				chr='\n';
				i++;
			}

			out.append(chr);
		}

		return out.toString();
	}

	/** Reads the non-empty lines of a UTF-8 resource */
	final private Vector readLines(String res) {
		Vector lines=new Vector();
		StringBuffer line=new StringBuffer();

		try {
			InputStream input=getClass().getResourceAsStream(res);
			InputStreamReader reader=new InputStreamReader(input, "UTF-8");
			int chr;

			while ((chr=reader.read())>=0) {
				if (chr=='\n' || chr=='\r') {
					if (line.length()>0) {
						lines.addElement(line.toString());
					}

					line.setLength(0);
				} else {
					line.append((char)chr);
				}
			}

			reader.close();
		} catch (Exception e) {}

		if (line.length()>0) {
			lines.addElement(line.toString());
		}

		return lines;
	}
}
