package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * STAND-IN for WindowBuilder's resource manager, which is not served: only the two calls that
 * GuiLicense makes.
 */
public class SWTResourceManager {

    private static final Map<String, Font> fonts = new HashMap<String, Font>();

    public static Color getColor(int systemColorID) {
        return Display.getCurrent().getSystemColor(systemColorID);
    }

    /** Each font is made once and kept; again when the display it was made on is gone. */
    public static synchronized Font getFont(String name, int size, int style) {
        String key = name + '|' + size + '|' + style;
        Font font = fonts.get(key);
        // Unlike WindowBuilder's manager, which returns a cached font unchecked, this remakes
        // disposed fonts.
        if (font == null || font.isDisposed() || font.getDevice().isDisposed()) {
            font = new Font(Display.getCurrent(), name, size, style);
            fonts.put(key, font);
        }
        return font;
    }
}
