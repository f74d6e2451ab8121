/*
 * Registers the TrueType fonts bundled as classpath resources with the local graphics environment,
 * once per loaded class. The private constructor does the registering; it runs when the nested
 * Holder class is initialized, which init triggers. Each font is loaded on its own, so a missing
 * or unreadable file is logged and the rest are still registered.
 */
package de.ixnovo.javaPrint;

import de.ixnovo.Basics.B2Protocol;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;

public class FontRegistrar {

	private FontRegistrar() {
        registerCustomFont("/font/LiberationMono-Bold.ttf");
        registerCustomFont("/font/LiberationMono-BoldItalic.ttf");
        registerCustomFont("/font/LiberationMono-Italic.ttf");
        registerCustomFont("/font/LiberationMono-Regular.ttf");
        registerCustomFont("/font/LiberationSans-Bold.ttf");
        registerCustomFont("/font/LiberationSans-BoldItalic.ttf");
        registerCustomFont("/font/LiberationSans-Italic.ttf");
        registerCustomFont("/font/LiberationSans-Regular.ttf");
        registerCustomFont("/font/LiberationSerif-Bold.ttf");
        registerCustomFont("/font/LiberationSerif-BoldItalic.ttf");
        registerCustomFont("/font/LiberationSerif-Italic.ttf");
        registerCustomFont("/font/LiberationSerif-Regular.ttf");
        
        registerCustomFont("/font/FRE3OF9X.TTF");
	}
	
	public static void init() {
	    // erzwingt das einmalige Laden des Holders und damit das Registrieren der Fonts
	    Holder.INSTANCE.hashCode();
	}
	
	public static void registerCustomFont(String path) {
		// A missing resource gives a null stream, so createFont fails; that exception, like any
		// other, is only logged here.
		try(InputStream is = FontRegistrar.class.getResourceAsStream(path)) {
		    Font font = Font.createFont(Font.TRUETYPE_FONT, is);
		    // A false result is logged at info level, not as an error.
		    if(GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font)) {
		        B2Protocol.getInstance().info("Font " + font.getFamily() + "/" + font.getFontName() + " geladen.");
		    } else {
		        B2Protocol.getInstance().info("Font " + font.getFamily() + "/" + font.getFontName() + " konnte nicht geladen werden.");
		    }
		}
		catch(Exception e) {
			B2Protocol.getInstance().printError(e);
		}
	}

    private abstract static class Holder {
        /**
         * Class initialization runs at most once, even with concurrent init calls, so the fonts
         * are registered only once.
         */
        private static final FontRegistrar INSTANCE = new FontRegistrar();
    }
}
