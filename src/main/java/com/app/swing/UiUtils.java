/*
 * Static Swing helpers for centering windows, building header and button panels, orientation-aware
 * borders and icons, stepping grid-bag constraints, finding components by name, mirroring and
 * resizing images, and the screenshot and headless system properties. Borders given leading and
 * trailing sizes follow the orientation held in LocaleSettings, so that should be initialized
 * before panels are built.
 */
package com.app.swing;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

public class UiUtils {
  public static final int SPACE_SMALL = 12;
  public static final int SPACE_MEDIUM = 16;
  public static final int SPACE_LARGE = 20;
  public static final int SPACE_XLARGE = 24;

  public static final int STYLE_TOP = 1;
  public static final int STYLE_BOTTOM = 2;
  public static final int STYLE_NONE = 0;

  private UiUtils() {
  }

  /**
   * Centers horizontally and puts the top a third of the way down. For example, an owner at x 100
   * and width 800 with a 400-wide dialog gives x 300; an owner at y 50 and height 600 with a
   * 300-tall dialog gives y 150. Without an owner the screen size is used the same way.
   */
  public static void centerOver(Component comp, Window over) {
    if (over != null) {
      comp.setLocation(
              over.getLocationOnScreen().x + (over.getWidth() - comp.getWidth()) / 2,
              over.getLocationOnScreen().y + (over.getHeight() - comp.getHeight()) / 3);
    } else {
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      comp.setLocation(
              (screen.width - comp.getWidth()) / 2,
              (screen.height - comp.getHeight()) / 3);
    }
  }

  public static JPanel createHeader(ImageIcon icon, String text, int fontSize,
                                    Action action) {
    // Wraps the single action in an array; null entries are skipped when the buttons are added.
    return createHeader(icon, text, fontSize, new Action[]{action});
  }

  public static JPanel createHeader(ImageIcon icon, String text, int fontSize) {
    // The cast selects the single-action overload, which gives a one-element array holding null,
    // so an empty action column and its trailing strut are still added.
    return createHeader(icon, text, fontSize, (Action) null);
  }

  public static JPanel createHeader(ImageIcon icon, String text, int fontSize,
                                    Action[] actions) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

    if (icon != null) {
      JLabel iconLabel = new JLabel(icon);
      iconLabel.setBorder(UiUtils.createEmptyBorder(4, 4, 4, 4));
      panel.add(iconLabel);
      // Glue after the icon and after the text spreads spare width between them and the action
      // column.
      panel.add(Box.createHorizontalGlue());
    }

    JLabel textLabel = new JLabel(text);
    textLabel.setFont(textLabel.getFont().deriveFont(Font.BOLD, fontSize));
    textLabel.setBorder(UiUtils.createEmptyBorder(4, 4, 4, 4));
    panel.add(textLabel);
    panel.add(Box.createHorizontalGlue());

    // Add action buttons with some glue
    if (actions != null) {
      JPanel actionPanel = new JPanel();
      // Buttons stack vertically with glue above, between and below them, which centers them
      // within the header's height.
      actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.Y_AXIS));
      actionPanel.add(Box.createVerticalGlue());
      for (Action a : actions) {
        if (a != null) {
          actionPanel.add(new JButton(a));
          actionPanel.add(Box.createVerticalGlue());
        }
      }
      panel.add(actionPanel);
      panel.add(Box.createHorizontalStrut(8));
    }

    // The bottom line uses a darker shade of the panel's own background, with 8 px of empty space
    // below it.
    MatteBorder border =
            BorderFactory.createMatteBorder(0, 0, 1, 0, panel.getBackground().darker());
    panel.setBorder(BorderFactory.createCompoundBorder(
            UiUtils.createEmptyBorder(0, 0, 8, 0), border));

    return panel;
  }

  public static JPanel createButtonBar(Action ok, Action cancel) {
    // Cancel goes before OK, so OK ends up at the trailing edge.
    return createTrailingButtons(new Action[]{cancel, ok}, STYLE_BOTTOM);
  }

  public static JPanel createTrailingButtons(Action[] actions, int emptySpaceStyle) {
    return createButtonPanel(actions, FlowLayout.TRAILING, emptySpaceStyle);
  }

  public static JPanel createLeadingButtons(Action[] actions, int emptySpaceStyle) {
    return createButtonPanel(actions, FlowLayout.LEADING, emptySpaceStyle);
  }

  private static JPanel createButtonPanel(Action[] actions, int flowAlignment,
                                          int emptySpaceStyle) {
    JPanel panel = new JPanel(new FlowLayout(flowAlignment));
    // Each action becomes a button, in array order.
    for (Action a : actions) {
      panel.add(new JButton(a));
    }
    panel.setBorder(createStyledBorder(emptySpaceStyle, panel.getBackground().darker()));
    return panel;
  }

  public static Border createStyledBorder(int style, Color topColor) {
    Border innerBorder = null;
    Border outerBorder = null;

    // STYLE_BOTTOM draws a 1 px line under the panel with 2 px of space below it, and STYLE_TOP
    // draws the line above with 2 px of space above it. STYLE_NONE adds 1 px of empty space at top
    // and bottom. Any other value is treated as STYLE_TOP.
    switch (style) {
      case STYLE_BOTTOM:
        innerBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, topColor);
        outerBorder = createEmptyBorder(0, 0, 2, 0);
        break;
      case STYLE_TOP:
        innerBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, topColor);
        outerBorder = createEmptyBorder(2, 0, 0, 0);
        break;
      case STYLE_NONE:
        innerBorder = createEmptyBorder(0, 0, 1, 0);
        outerBorder = createEmptyBorder(1, 0, 0, 0);
        break;
      default:
        innerBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, topColor);
        outerBorder = createEmptyBorder(2, 0, 0, 0);
        break;
    }

    return BorderFactory.createCompoundBorder(outerBorder, innerBorder);
  }

  public static JComponent addRedBorder(JComponent c) {
    return addBorder(c, Color.RED);
  }

  public static JComponent addBorder(JComponent c, Color color) {
    addBorder(c, BorderFactory.createLineBorder(color));
    return c;
  }

  public static void addBorder(JComponent c, Border b) {
    // The new border wraps the existing one on the outside, so repeated calls nest outward.
    c.setBorder(BorderFactory.createCompoundBorder(b, c.getBorder()));
  }

  public static void nextColumn(GridBagConstraints constraints) {
    // Only the column advances; gridy is left alone, and nextRow resets gridx to 0.
    constraints.gridx++;
  }

  public static void nextRow(GridBagConstraints constraints) {
    constraints.gridy++;
    constraints.gridx = 0;
  }

  /**
   * Depth-first search that returns the first component whose name starts with the given prefix; a
   * matching component's children are not searched. For example, "dialog" finds the content panel
   * that BaseDialog names "dialog".
   */
  public static Component findComponentByName(Container panel, @app.annotation.NonNull String name) {
    for (Component c : panel.getComponents()) {
      String componentName = c.getName();
      if (componentName != null && componentName.startsWith(name)) {
        return c;
      } else if (c instanceof Container) {
        Component found = findComponentByName((Container) c, name);
        if (found != null) {
          return found;
        }
      }
    }

    return null;
  }


  public static boolean isScreenshotMode() {
    // Boolean.getBoolean returns true only when the property's text equals "true", ignoring case.
    return Boolean.getBoolean(SCREENSHOT_PROPERTY);
  }

  private static final String SCREENSHOT_PROPERTY = "com.garvivel.screenshot";

  public static void setScreenshotMode(Boolean screenshotMode) {
    System.setProperty(SCREENSHOT_PROPERTY, screenshotMode.toString());
  }

  public static final String HEADLESS_PROPERTY = "java.awt.headless";

  public static void setHeadless(boolean headless) {
    // Throws if the graphics environment reports a headless state different from the one
    // requested, for example when it was already settled earlier.
    System.setProperty(HEADLESS_PROPERTY, headless ? "true" : "false");

    if (headless != GraphicsEnvironment.isHeadless()) {
      throw new IllegalStateException("headless setting failed");
    }

    if (!headless) {
      // Loads the default toolkit eagerly once a display is expected.
      Toolkit.getDefaultToolkit();
    }
  }

  public static boolean isHeadless() {
    return Boolean.getBoolean(HEADLESS_PROPERTY);
  }


  public static Border createEmptyBorder(int top, int leading, int bottom, int trailing) {
    return createEmptyBorder(LocaleSettings.getOrientation(), top, leading, bottom,
                             trailing);
  }

  public static Border createEmptyBorder(ComponentOrientation orientation, int top,
                                         int leading, int bottom, int trailing) {
    boolean isLeftToRight = orientation == ComponentOrientation.LEFT_TO_RIGHT;

    // For example, right-to-left with leading 4 and trailing 10 gives left 10 and right 4.
    int left = isLeftToRight ? leading : trailing;
    int right = isLeftToRight ? trailing : leading;
    return BorderFactory.createEmptyBorder(top, left, bottom, right);
  }

  public static Icon orientIcon(ImageIcon icon) {
    ImageIcon oriented = icon;

    // Only right-to-left orientation mirrors the icon; otherwise the same icon object is returned.
    if (!LocaleSettings.getOrientation().isLeftToRight()) {
      oriented = mirrorIcon(oriented);
    }

    return oriented;
  }

  public static ImageIcon mirrorIcon(ImageIcon icon) {
    Image image = icon.getImage();

    int width = image.getWidth(null);
    int height = image.getHeight(null);

    BufferedImage mirrored = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphic = mirrored.createGraphics();
    // The destination x runs from width down to 0 while the source runs from 0 to width, which
    // flips the image horizontally.
    graphic.drawImage(image, width, 0, 0, height, 0, 0, width, height, null);
    graphic.dispose();

    return new ImageIcon(mirrored);
  }

  protected static BufferedImage resizeImage(BufferedImage master, int targetWidth,
                                             int targetHeight) {
    BufferedImage image = master;

    // Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so such images are
    // redrawn as ARGB.
    int type = image.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : image.getType();
    BufferedImage resizedImage = new BufferedImage(targetWidth, targetHeight, type);

    Graphics2D g = resizedImage.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                       RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // Src replaces destination pixels, alpha included, instead of blending, so transparency is
    // copied as it is.
    g.setComposite(AlphaComposite.Src);
    g.drawImage(image, 0, 0, targetWidth, targetHeight, null);
    g.dispose();

    return resizedImage;
  }
}
