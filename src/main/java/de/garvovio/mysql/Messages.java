/*
 * Looks up localized texts in the de.garvovio.mysql.messages resource bundle, which is loaded once
 * when the class is initialized.
 */
package de.garvovio.mysql;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "de.garvovio.mysql.messages"; //$NON-NLS-1$

    public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {}

    @SuppressWarnings("nls")
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields the key wrapped in exclamation marks instead of an exception,
            // e.g. "!MySQL.title!".
            return '!' + key + '!';
        }
    }
}
