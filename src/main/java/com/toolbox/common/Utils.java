package com.toolbox.common;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Loads the program's pictures, which are packed in the jar under /images, so they are found
 * from whatever folder the program is started in.
 */
public class Utils {

    /**
     * Returns the named picture from /images.
     */
    public static ImageIcon getImageIcon(String name) {
        return new ImageIcon(Utils.class.getResource("/images/" + name));
    }

    /**
     * Makes the named picture from /images the frame's window icon.
     */
    public static void setFrameIcon(JFrame frame, String name) {
        frame.setIconImage(getImageIcon(name).getImage());
    }
}
