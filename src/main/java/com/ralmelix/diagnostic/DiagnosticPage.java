/*
 * Shows the diagnostic as a table with one row per check, a summary label below it. Each row holds
 * the check's name beside a result icon and text. The table shares the controller's ResultsModel,
 * so rows added by Diagnostic appear here. Diagnostic writes cell values and the summary through
 * setCheckAt, setResultAt and setSummary. createWindow builds a frame around a DiagnosticPanel,
 * which holds the controller's active page and the OK button.
 */
package com.ralmelix.diagnostic;

import com.ralmelix.console.MenuFactory;
import com.ralmelix.ui2.BaseView;
import com.app.swing.HtmlLabel;
import com.app.swing.IconLoader;
import com.app.swing.LabelInfo;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.MessageLabel;
import com.app.swing.NamedLabel;
import com.app.swing.UiUtils;

import app.annotation.NonNull;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class DiagnosticPage<C extends Diagnostic> extends BaseView<C> {

  private static final String NAME = "diagnostic";
  public static final String EMPTY = "";
  static final String NOT_PERFORMED_SUFFIX = ".notPerformed";
  /**
   * Labels for each CheckResult: message text, a key suffix and an icon, where the not-performed
   * label has none.
   */
  public static final LabelInfo NOT_PERFORMED_LABEL =
      Diagnostic.createMessage("Diagnostic.NotPerformed", NOT_PERFORMED_SUFFIX, null);

  public static final LabelInfo OK_LABEL = Diagnostic.createMessage("Diagnostic.Ok", 
      ".ok", IconLoader.getCachedIcon("ok"));
  public static final LabelInfo WARNING_LABEL =
      Diagnostic.createMessage("Diagnostic.Warning", ".warning", IconLoader.getCachedIcon("Caution_16"));
  public static final LabelInfo FAILED_LABEL =
      Diagnostic.createMessage("Diagnostic.Failed", ".ko", IconLoader.getCachedIcon("no"));

  @Override
  public String getTitle() {
    return messages.getString("Diagnostic");
  }

  @Override
  public int getDefaultResult() {
    return 68;
  }
  
  @Override
  public Dimension getMinimumSize() {
    return DEFAULT_SIZE;
  }

  @Override
  public Dimension getPreferredSize() {
    // PREFERRED_SIZE is set to DEFAULT_SIZE, so this gives 420 by 300.
    return PREFERRED_SIZE == null ? super.getPreferredSize() : PREFERRED_SIZE;
  }
  

  @Override
  protected void init(C controller) {
    super.init(controller);
    setName(NAME);
  }

  @Override
  public JComponent getContent() {
    LayoutPanel content = new LayoutPanel();
    // The controller's model, so the rows Diagnostic adds show up in this table.
    resultsModel = ((Diagnostic)getController()).getResultsModel();
    JTable table = new JTable(resultsModel) {
      @Override
      public int getRowHeight() {
        // Splits the full table height evenly between rows. For example, a 300-pixel table with 4
        // rows gives rows 75 pixels high. Without rows, or before layout, the default height is
        // kept, since a 0 row height divides by zero in JTable.
        int rows = getRowCount();
        return rows == 0 || getHeight() < rows ? super.getRowHeight() : getHeight() / rows;
      }
    };
    LocaleSettings.applyOrientation(table);
    // Keeps the state column at most 40 pixels wide, leaving the rest to the check names.
    table.getColumn(table.getColumnName(1)).setMaxWidth(40);  
    // Display only: no editing or selection, no grid and no header.
    table.setEnabled(false);
    table.setShowGrid(false);
    table.setTableHeader(null);
    // Renderers are picked by the column classes ResultsModel reports: checks in column 0, results
    // in column 1.
    table.setDefaultRenderer(DiagnosticCheck.class, new CheckNameRenderer());
    table.setDefaultRenderer(Diagnostic.CheckResult.class, new ResultRenderer());
    content.add(table, BorderLayout.CENTER);

    // summary exists only from here on, so setSummary needs getContent to have run first.
    summary = new HtmlLabel();
    summary.setBorder(UiUtils.createEmptyBorder(10, 0, 10, 0));
    LocaleSettings.applyOrientation(summary);
    content.add(summary, BorderLayout.SOUTH);
    return content;
  }

  @Override
  protected Window createWindow(@NonNull BaseView owner) {
    final DiagnosticPanel panel = new DiagnosticPanel();
    panel.init((Diagnostic)getController());
    // The window takes the panel's preferred size and is disposed, not hidden, when closed.
    JFrame window = new ResultsWindow(panel);
    window.setSize(panel.getPreferredSize());
    window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    MenuFactory.setWindowIcon(window);
    UiUtils.centerOver(window, null);
    return window;
  }

  
  /**
   * Frame holding a DiagnosticPanel; getController hands back that panel.
   */
  public class ResultsWindow extends BaseView.FrameWindow {
    public ResultsWindow(DiagnosticPanel panel) {
      super(panel.getMinimumSize(), panel);
      this.page = panel;
    }

    public DiagnosticPanel getController() {
      return page;
    }
    private DiagnosticPanel page;
  }

  /**
   * index must be a row ResultsModel.addCheck has already added, since DefaultTableModel rejects
   * rows that do not exist.
   */
  public void setCheckAt(DiagnosticCheck check, int index) {
    resultsModel.setValueAt(check, index, 0);
  }

  public void setResultAt(int index, Diagnostic.CheckResult result) {
    resultsModel.setValueAt(result, index, 1);
  }

  public void setSummary(String message) {
    summary.setText(message);
  }


  /**
   * One label instance draws every name cell: each call sets the text from the check's getName and
   * returns itself. The value must be a DiagnosticCheck.
   */
  static class CheckNameRenderer extends NamedLabel implements TableCellRenderer {
    CheckNameRenderer() {
      super(EMPTY, EMPTY);
      LocaleSettings.applyOrientation(this);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      setText(((DiagnosticCheck) value).getName());
      setBorder(UiUtils.createEmptyBorder(10, 10, 10, 10));
      return this;
    }
  }

  /**
   * Shared label for state cells, showing the label tied to each CheckResult; it starts as not
   * performed.
   */
  static class ResultRenderer extends MessageLabel implements TableCellRenderer {
    ResultRenderer() {
      super(NOT_PERFORMED_LABEL);
      LocaleSettings.applyOrientation(this);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      update(((Diagnostic.CheckResult) value).getLabel());
      setBorder(UiUtils.createEmptyBorder(10, 10, 10, 10));
      return this;
    }
  }

  private DefaultTableModel resultsModel;
  private HtmlLabel summary;

  public static final Dimension DEFAULT_SIZE = new Dimension(420, 300);

  public static final Dimension PREFERRED_SIZE = DEFAULT_SIZE;

}
