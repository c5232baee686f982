/*
 * Shows a dialog listing application tags for the user to pick from, with a single loading entry
 * until setApps supplies the real items. dialogInit builds the list, its model and renderer, then
 * the button row, whose Add, Other and Cancel actions each record a DialogResult and hide the
 * dialog, so a caller blocked in a modal setVisible(true) can then read getResult and getSelected.
 * The Add action is enabled only while rows are selected, and can also be reached by a
 * double-click or Enter. The renderer caches one scaled icon per tag name and stripes unselected
 * rows.
 */
package com.ralmelix.settings.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.ralmelix.livemark.home.admin.net.FileTag;
import com.jalnedor.resources.ResourceManager;
import com.jalnedor.laf.LookAndFeelLoader;
import com.garvivel.console.ConsoleResources;
import com.app.swing.IconLoader;
import com.app.swing.UiUtils;

/**
 * a dialog that lets the user pick applications from a list
 */
public class AppListDialog extends JDialog {
  /**
   * Used for the list's fixed cell height, the square icon label and the name label height, so
   * every row and every icon slot is 36 pixels tall.
   */
  private static final int ROW_HEIGHT = 36;

  /** localized strings */
  protected static final ResourceManager strings = ConsoleResources.resources;

  /** adds the selected applications and closes the dialog */
  private JButton addButton;

  /**
   * Disabled until setApps supplies a non-empty list, so the initial loading entry cannot be
   * selected.
   */
  private JList list;
  private AppListModel model;
  /**
   * Starts as CANCEL, so closing the window with its close button, which disposes without calling
   * setResult, reads as a cancel.
   */
  private DialogResult result = DialogResult.CANCEL;
  /**
   * Filled by the Add action and cleared first, so a second Add replaces the earlier choice rather
   * than appending to it.
   */
  private List<FileTag> selected = new ArrayList<FileTag>();


  public AppListDialog(Frame owner, boolean modal) {
    // JDialog's constructor calls dialogInit, so the content is already built and packed here and
    // centerOver works with the dialog's real size.
    super(owner, modal);
    UiUtils.centerOver(this, owner);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  @Override
  protected void dialogInit() {
    super.dialogInit();
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setName("dialog");
    panel.add(new JLabel(strings.getString("applist.message")), BorderLayout.NORTH);

    model = new AppListModel();
    list = new JList(model);
    list.setFixedCellHeight(ROW_HEIGHT);
    list.setCellRenderer(new AppCellRenderer());
    list.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    panel.add(new JScrollPane(list), BorderLayout.CENTER);
    panel.add(buildButtonPanel(), BorderLayout.SOUTH);
    panel.setPreferredSize(new Dimension(450, 350));
    setContentPane(panel);
    pack();

    // A double-click adds only when it lands inside the painted rows and on a row that is already
    // selected; locationToIndex maps a click below the last row to the nearest row, so the bounds
    // check keeps clicks on empty space from counting.
    list.addMouseListener(new MouseAdapter() {
        @Override public void mouseClicked(MouseEvent evt) {
          if (evt.getClickCount() == 2) {
            Rectangle bounds = list.getCellBounds(0, list.getLastVisibleIndex());
            if (bounds != null && bounds.contains(evt.getPoint())) {
              int index = list.locationToIndex(evt.getPoint());
              if (list.isSelectedIndex(index)) {
                ActionEvent actionEvent = new ActionEvent(list, ActionEvent.ACTION_FIRST, "");
                // Calls the Add action directly, which checks the selection again itself.
                addButton.getAction().actionPerformed(actionEvent);
              }
            }
          }
        }
      });
    list.addListSelectionListener(new ListSelectionListener() {
        @Override public void valueChanged(ListSelectionEvent evt) {
          // Enabling the shared action also enables the Add button and its Enter binding.
          addButton.getAction().setEnabled(!list.isSelectionEmpty());
        }
      });
    // Stays disabled while only the loading entry is shown; setApps turns it on.
    list.setEnabled(false);
  }

  /**
   * @return a panel with the appropriate buttons
   */
  protected JPanel buildButtonPanel() {
    // Puts Other at the left, then glue that pushes Add and Cancel to the right with a 12 pixel
    // gap between them. It also assigns addButton, which the list listeners added afterwards in
    // dialogInit rely on.
    JPanel jp = new JPanel();
    jp.setLayout(new BoxLayout(jp, BoxLayout.LINE_AXIS));
    JButton otherButton = new JButton();
    otherButton.setAction(new AbstractAction(strings.getString("applist.button.other")) {
        @Override public void actionPerformed(ActionEvent ev) {
          setResult(DialogResult.OTHER);
        }});
    jp.add(otherButton);
    jp.add(Box.createHorizontalGlue());
    addButton = new JButton();
    addButton.setAction(new AbstractAction(strings.getString("general.add")) {
        @Override public void actionPerformed(ActionEvent ev) {
          // Copies the selected rows in index order before hiding; with nothing selected it does
          // nothing and the dialog stays open.
          if (!list.isSelectionEmpty()) {
            selected.clear();
            for (int idx : list.getSelectedIndices()) {
              selected.add(model.getElementAt(idx));
            }
            setResult(DialogResult.OK);
          }
        }});
    addButton.getAction().setEnabled(false);
    jp.add(addButton);
    jp.add(Box.createRigidArea(new Dimension(12, 0)));
    JButton cancelButton = new JButton();
    cancelButton.setAction(new AbstractAction(strings.getString("general.cancel")) {
        @Override public void actionPerformed(ActionEvent ev) {
          setResult(DialogResult.CANCEL);
        }});
    // Escape cancels from anywhere in the window.
    bindKey(KeyEvent.VK_ESCAPE, 0, cancelButton.getAction());
    jp.add(cancelButton);
    // Enter reaches Add both as the root pane's default button and through an explicit binding; a
    // key binding does not run a disabled action.
    getRootPane().setDefaultButton(addButton);
    bindKey(KeyEvent.VK_ENTER, 0, addButton.getAction());
    return jp;
  }


  protected void bindKey(int keyCode, int keyMask, Action action) {
    // The keystroke object serves both as the input map value and as the action map key, linking
    // the two maps without a separate name; false means the binding fires on key press.
    KeyStroke ks = KeyStroke.getKeyStroke(keyCode, keyMask, false);
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, ks);
    getRootPane().getActionMap().put(ks, action);
  }


  /**
   * Hiding rather than disposing returns control to a caller blocked in a modal setVisible(true)
   * and leaves the result and selection readable.
   */
  public void setResult (DialogResult result) {
    this.result = result;
    setVisible(false);
  }

  /**
   * @return the value returned when the dialog closes
   */
  public DialogResult getResult() {
    return result;
  }



  public List<FileTag> getSelected() {
    // A read-only view of selected, so a later Add on the same dialog changes what an earlier
    // returned list shows.
    return Collections.unmodifiableList(selected);
  }

  public void setApps(@app.annotation.NonNull final List<FileTag> apps) {
    // An empty list removes the loading entry and leaves the list disabled.
    model.setItems(apps);
    list.setEnabled(!apps.isEmpty());
  }

  /**
   * Starts with a single loading placeholder tag, which setItems replaces wholesale.
   */
  static class AppListModel extends AbstractListModel {
      private List<FileTag> items = new ArrayList<FileTag>();

      AppListModel() {
        items.add(new FileTag("__loading__", strings.getString("applist.loading")));
      }


      @Override public int getSize() { return items.size(); }
      @Override public FileTag getElementAt(int index) { return items.get(index); }

      public void setItems(List<FileTag> items) {
        this.items.clear();
        this.items.addAll(items);
        // Sorts the model's own copy by path ignoring case, the same text the renderer shows, so
        // for example maps sorts before Store; the caller's list is left unsorted.
        Collections.sort(this.items, new Comparator<FileTag>() {
            @Override public int compare(FileTag l1, FileTag l2) {
              return l1.getPath().compareToIgnoreCase(l2.getPath());
            }
          });
        fireContentsChanged(this, 0, getSize() - 1);
      }

    }


  /**
   * Reuses one panel for every row, restyling it on each call, and keeps icons and the stripe
   * colour across calls.
   */
  static class AppCellRenderer implements ListCellRenderer {

      private JPanel panel;
      private JLabel iconLabel;
      private JLabel nameLabel;
      private Border iconBorder;
      private IconEntry placeholderIcon;
      /**
       * Keyed by tag name, so tags sharing a name share an icon; a failed load caches the
       * placeholder and is never retried.
       */
      private Map<String, IconEntry> iconCache = new HashMap<String, IconEntry>();
      private Color altBackground;

      AppCellRenderer() {
        panel = new JPanel(new BorderLayout());
        panel.setOpaque(true);
        iconLabel = new JLabel();
        iconLabel.setOpaque(true);
        iconLabel.setPreferredSize(new Dimension(ROW_HEIGHT, ROW_HEIGHT));
        panel.add(iconLabel, BorderLayout.WEST);
        nameLabel = new JLabel();
        nameLabel.setFont(nameLabel.getFont().deriveFont(16f));
        nameLabel.setPreferredSize(new Dimension(0, ROW_HEIGHT));
        nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
        panel.add(nameLabel, BorderLayout.CENTER);
      }


      /**
       * Computed once from the first list it sees, so a later change of the list background keeps
       * the old stripe; a white background with brightness 1.0 gives a stripe of brightness 0.95.
       */
      private Color getAltBackground(JList list) {
        if (altBackground == null) {
          Color base = list.getBackground();
          float[] vals = new float[3];
          Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), vals);
          // brighter() leaves a white background white, so the stripe is a slightly darker shade
          altBackground = Color.getHSBColor(vals[0], vals[1], vals[2] * 0.95f);
        }
        return altBackground;
      }


      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index,
                                                    boolean isSelected, boolean cellHasFocus) {
        // Selected rows use the selection colour; otherwise even indices use the list background
        // and odd ones the stripe, so row 3 is striped.
        panel.setBackground(isSelected
                            ? list.getSelectionBackground()
                            : (index % 2 == 0 ? list.getBackground() : getAltBackground(list)));
        nameLabel.setForeground(isSelected ? list.getSelectionForeground()
                                : list.getForeground());
        FileTag entry = (FileTag) value;
        nameLabel.setText(entry.getPath());
        IconEntry icon = iconCache.get(entry.getName());
        if (icon == null) {
          // A missing file, an image no reader recognises (ImageIO.read then returns null and the
          // next call throws) or any other exception leaves icon null and falls through to the
          // placeholder.
          File file = entry.getFile();
          if (file != null) {
            try {
              BufferedImage img = ImageIO.read(file);
              boolean addBorder = hasTransparency(img);
              // Transparent images are scaled to 28 by 28 and later get a 4 pixel border on each
              // side, filling the same 36 pixel square; opaque images scale to the full 36 by 36
              // with no border.
              int padding = addBorder ? 8 : 0;
              Image scaled =
                  img.getScaledInstance(ROW_HEIGHT - padding, ROW_HEIGHT - padding,
                                        Image.SCALE_SMOOTH);
              icon = new IconEntry(new ImageIcon(scaled), addBorder);
            }
            catch (Exception e) {
              // failed to load due to one reason or another - just let the code below catch this case
            }
          }
          if (icon == null) {
            if (placeholderIcon == null) {
              // Created on first need and shared by every tag without a usable image; it is always
              // drawn with the border.
              placeholderIcon = new IconEntry(IconLoader.getCachedIcon("killer"), true);
            }
            icon = placeholderIcon;
          }
          iconCache.put(entry.getName(), icon);
        }
        iconLabel.setIcon(icon.icon);
        if (icon.bordered) {
          if (iconBorder == null) {
            this.iconBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
          }
          iconLabel.setBorder(iconBorder);
        }
        else {
          iconLabel.setBorder(BorderFactory.createEmptyBorder());
        }
        // Unselected rows show the tag's colour behind the icon; null makes the opaque label
        // inherit the panel's background, which is then the selection colour.
        iconLabel.setBackground(isSelected ? null : entry.getColor());

        return panel;
      }


      /**
       * Pairs a scaled icon with whether the renderer surrounds it with the 4 pixel border.
       */
      private static class IconEntry {
        Icon icon;
        boolean bordered;

        IconEntry(Icon icon, boolean bordered) {
          this.icon = icon;
          this.bordered = bordered;
        }
      }

      private boolean hasTransparency(BufferedImage img) {
        // Images without an alpha channel count as opaque.
        if (!img.getColorModel().hasAlpha()) {
          return false;
        }
        // only the top left pixel is checked
        else {
          // Bits 24 to 31 of the ARGB value hold alpha, so a top-left alpha of 0x80 counts as
          // transparent while 0xF0 or 0xFF does not.
          return ((img.getRGB(0, 0) >> 24) & 0xFF) < 0xE0;  // considered transparent if alpha is below 0xE0
        }
      }

    }


  /**
   * OK comes from Add, OTHER from the Other button, and CANCEL from Cancel, Escape or the initial
   * value.
   */
  enum DialogResult {
    OK,
    OTHER,
    CANCEL;
  }


  public static void main (String[] args) {
    // Demo harness: the modal dialog shows the loading entry for about two seconds until a
    // background thread hands three sample tags to setApps; once the dialog hides, the chosen tags
    // are printed and the process exits.
    LookAndFeelLoader.installSynthLookAndFeel();
    final AppListDialog dialog = new AppListDialog(null, true);
    new Thread(new Runnable() {
        @Override public void run() {
          try {
            Thread.sleep(2000);
          }
          catch (InterruptedException e) {
            return;
          }
          // setApps changes Swing components, so it runs on the event dispatch thread.
          SwingUtilities.invokeLater(new Runnable() {
              @Override public void run() {
                ArrayList<FileTag> tests = new ArrayList<FileTag>();
                Collections.addAll(tests, new FileTag("pkg:Bing", "Bing"),
                                   new FileTag("pkg:Maps", "Maps", null, 0x4169AA),
                                   new FileTag("pkg:Store", "Store", null, 0x25E419));
                dialog.setApps(tests);
              }
            });
        }
      }).start();
    dialog.setVisible(true);
    System.out.println(dialog.getSelected());
    System.exit(0);
  }


}
