package brinetro.ui;

import java.io.InputStream;
import java.util.Properties;

/**
 * The texts shown to the user, read from translate.properties by key.
 */
public class Translate
{
	private static Properties texts;

	/**
	 * The text for the key, or the key itself when there is none.
	 */
	public static synchronized String text(String key)
	{
		if (texts == null)
		{
			texts = new Properties();
			try (InputStream in = Translate.class.getResourceAsStream("translate.properties"))
			{
				if (in != null)
					texts.load(in);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return texts.getProperty(key, key);
	}
}
