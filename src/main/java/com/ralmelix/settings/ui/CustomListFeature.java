/*
 * Edits two plain-text lists of URL rules side by side, allowed entries in the first area and
 * blocked entries in the second, one entry per line. getContent must build the areas first;
 * hideTitle then loads a profile's UrlFilterList into both and records the loaded text, so each
 * later edit can be compared against it to set the modified flag. Leaving an area hands its whole
 * text to the controller for that list, and clicking an area while the feature is unselected
 * selects it.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.MessageException;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.app.swing.HtmlLabel;
import com.app.swing.IconLoader;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.ScrollPane;
import com.app.swing.UiUtils;
import com.b.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * edits the custom allowed and blocked lists.
 *
 */
public class CustomListFeature<C extends DomainListFeature> extends AbstractCheckBoxPanel<C> {
  /** the preferred display order of this component */
  public static final int PREFERRED_ORDER = 76;

  /** the text area of allowed entries */
  JTextArea firstArea;

  /** the text area of blocked entries */
  JTextArea secondArea;

  /**
   * Kept so setSelectedQuietly can enable or disable each labelled scroll area.
   */
  private JPanel firstPanel;
  private JPanel secondPanel;

  /** last stored values for the first area - used to determine when the panel is saveable */
  private String firstText = "";

  /** last value for the second area */
  private String secondText = "";

  /**
   * Every insert, removal or attribute change runs isChanged again, so typing the loaded text back
   * clears the modified flag. Only setAreaText attaches this listener, so edits made before the
   * first load never call setModified.
   */
  private DocumentListener documentListener = new DocumentListener(){
      @Override public void insertUpdate(DocumentEvent e) {
        setModified(isChanged());
      }

      @Override public void removeUpdate(DocumentEvent e) {
        setModified(isChanged());
      }

      @Override public void changedUpdate(DocumentEvent e) {
        setModified(isChanged());
      }
    };

  /**
   * focus listener that handles saving changes made to a text area
   */
  private FocusAdapter focusListener = new FocusAdapter() {
      @Override public void focusLost(FocusEvent e) {
        // Focus taken by a modal dialog, such as the warning of a refused save, saves nothing.
        if (isModalOpen())
          return;
        // One listener serves both areas; the event source tells which list the text belongs to.
        JTextArea src = (JTextArea) e.getSource();
        try {
          // Passes the whole area text, with true for the allowed list and false for the blocked
          // one; a refused save is shown as an error and the area keeps what the user typed.
          getController().setEntries(src.getText(), src == firstArea);
        }
        catch (MessageException e1) {
          getController().showException(e1);
        }
      }
    };

  /** unlocks this feature when the user clicks on a text component */
  private MouseListener clickListener = new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent e) {
        // Only a click on an unselected feature does anything here; once the feature is selected,
        // clicks behave normally.
        if (!getController().isSelected()) {
          getController().setSelected(true);
          ((JTextArea) e.getSource()).requestFocusInWindow();
        }
      }
    };


  public CustomListFeature() {
  }


  @Override public String getTitle() {
    return messages.getString("console.custom-lists");
  }


  @Override public String getTitleText() {
    return messages.getString("NGListFeature.description");
  }


  @Override public ImageIcon getIcon() {
    return IconLoader.getCachedIcon("iconlists_default");
  }


  @Override public int getDefaultResult() {
    return PREFERRED_ORDER;
  }


  @Override protected String getLabelText() { return "NGListFeature.6"; }


  @Override public JComponent getContent() {
    LayoutPanel topPanel = new LayoutPanel();
    // Extra width is split evenly between the two areas, with a 5 pixel divider and no border
    // around the split pane.
    JSplitPane editors = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    LocaleSettings.applyOrientation(editors);
    editors.setOpaque(false);
    firstArea = createArea();
    firstPanel = new LabeledScrollPanel(firstArea, messages.getString("NGListFeature.10"));
    editors.add(firstPanel);

    secondArea = createArea();
    secondPanel = new LabeledScrollPanel(secondArea, messages.getString("NGListFeature.9"));
    editors.add(secondPanel);
    topPanel.add(editors, BorderLayout.CENTER);
    editors.setDividerSize(5);
    editors.setResizeWeight(0.5d);
    editors.setBorder(null);
    return topPanel;
  }


  /**
   * Both areas share the same focus and click listener instances.
   */
  private JTextArea createArea() {
    JTextArea area = new JTextArea();
    area.addFocusListener(focusListener);
    area.addMouseListener(clickListener);
    return area;
  }


  /**
   * Compares against the text stored by hideTitle.
   */
  boolean isChanged() {
    // A difference in either area counts as changed.
    return !secondText.equals(secondArea.getText()) || !firstText.equals(firstArea.getText());
  }


  @Override protected HtmlLabel createExplainLabel() {
    return new HtmlLabel(messages.getString("NGListFeature.2"));
  }


  @Override protected void hideTitle(ProfileEntity h) {
    UrlFilterList nglh = (UrlFilterList) h;
    StringBuilder whiteListText = new StringBuilder();
    StringBuilder blackListText = new StringBuilder();
    // Rules whose URI is null, empty or the literal text null are skipped; every other rule goes,
    // after stripPattern and followed by a newline, to the allowed or the blocked text according
    // to getAllowed.
    for (UrlFilterList.UrlRule rule : nglh.getEntries()) {
      String uri = rule.getUri();
      if (StringUtils.isNullOrEmpty(uri) ||
          "null".equalsIgnoreCase(uri)) { continue; }
      (rule.getAllowed().booleanValue() ? whiteListText : blackListText)
          .append(UrlFilterList.stripPattern(uri))
          .append("\n");
    }
    // The snapshots are exactly the text the areas receive, so isChanged starts out false.
    firstText = new String(whiteListText);
    secondText = new String(blackListText);
    setAreaText(firstArea, whiteListText);
    setAreaText(secondArea, blackListText);
    super.hideTitle(h);
  }


  private void setAreaText(JTextArea area, StringBuilder text) {
    Document doc = area.getDocument();
    // The listener is detached while setText runs, because setText fires remove and insert events
    // that would otherwise mark a freshly loaded list as modified.
    doc.removeDocumentListener(documentListener);
    area.setText(text.toString());
    doc.addDocumentListener(documentListener);
  }


  @Override void setSelectedQuietly(boolean enabled) {
    super.setSelectedQuietly(enabled);
    // Keeps both labelled panels in step with the feature's selected state.
    secondPanel.setEnabled(enabled);
    firstPanel.setEnabled(enabled);
  }


  @Override protected String getExplanation() {
    return messages.getString("NGListFeature.7") + messages.getString("NGListFeature.8");
  }


  /**
   * a scrollpane with a label on top
   */
  private class LabeledScrollPanel extends LayoutPanel {
    /**
     * Kept so setEnabled can reach the scroll pane, since Component.setEnabled does not pass down
     * to children.
     */
    private final JScrollPane sp;
    private LabeledScrollPanel(JTextArea area, String labelText) {
      super();

      area.setFont(area.getFont().deriveFont(11f));
      // leaving a text area clears its selection
      area.addFocusListener(new FocusAdapter() {
          @Override public void focusLost(FocusEvent e) {
            area.setSelectionStart(0);
            area.setSelectionEnd(0);
          }
        });
      UiUtils.addBorder(area, BorderFactory.createBevelBorder(BevelBorder.LOWERED));
      JLabel label = new JLabel(labelText);
      LocaleSettings.applyOrientation(label);
      add(label, BorderLayout.PAGE_START);
      this.sp = new ScrollPane(area);
      add(sp, BorderLayout.CENTER);
    }



    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      sp.setEnabled(enabled);
    }
  }

}
