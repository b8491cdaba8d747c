package de.eq3.tools.lanconfigurator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The class Messages gives the program's texts from the bundle messages.properties.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "de.eq3.tools.lanconfigurator.messages"; //$NON-NLS-1$

    /**
     * The bundle is loaded once, when the class initializes. If it is missing, getBundle throws
     * and the class fails to load.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    /**
     * Gets the text of the given key, or the key marked with '!' where the bundle has no text.
     *
     * @param key the key
     * @return the text
     */
    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key shows as "!key!" in the window rather than throwing.
            return '!' + key + '!';
        }
    }
}
