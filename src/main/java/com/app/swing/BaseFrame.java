/*
 * JFrame subclass whose constructors, except the no-argument one, name the window ".window" and
 * drop its decorations in screenshot mode.
 */
package com.app.swing;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

import javax.swing.JFrame;

public class BaseFrame extends JFrame {
    /**
     * Unlike the other constructors, this one sets no name and skips the screenshot-mode check.
     */
    public BaseFrame() throws HeadlessException {
    }

    public BaseFrame(GraphicsConfiguration gc) {
        super(gc);
        setName(".window");
        applyDecorations();
    }

    public BaseFrame(String title) throws HeadlessException {
        super(title);
        setName(".window");
        applyDecorations();
    }

    private void applyDecorations() {
        if (UiUtils.isScreenshotMode()) {
            setUndecorated(true);
        }
    }

    public BaseFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
        setName(".window");
        applyDecorations();
    }
}
