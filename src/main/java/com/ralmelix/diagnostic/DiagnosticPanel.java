/*
 * Window content for a diagnostic run: the controller's active page above a trailing OK button.
 * The button follows closeAction. A listener on STATUS_PROPERTY enables the action on FINISHED and
 * disables it on NOT_STARTED or RUNNING, so the user can close only after the checks end.
 */
package com.ralmelix.diagnostic;

import com.ralmelix.ui2.BaseView;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import jni.com.garvivel.os.OSUtils;

public class DiagnosticPanel extends BaseView<Diagnostic> {
  
  @Override
  public void init(final Diagnostic diagnostic) {
    // OK opens the tests URL only when every check passed. It then releases awaitCompletion and
    // stops and destroys the diagnostic.
    setCloseAction(new AbstractAction(messages.getString("general.ok")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (diagnostic.isPassed()) {
            OSUtils.openURL(messages.getString("product.url.tests"));
          }
          // Releases a thread blocked in awaitCompletion, whether or not the checks passed.
          diagnostic.signalCompletion();
          diagnostic.getState().stop();
          // The run is over: its window is let go.
          diagnostic.getState().destroy();
        }
      });
      // Stays disabled until a FINISHED status arrives.
      closeAction.setEnabled(false);
      super.init(diagnostic);
      
      // Takes its name from the page, which getDiagnosticPage also strips of its title.
      setName(getDiagnosticPage().getName());
      diagnostic.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
          if (Diagnostic.STATUS_PROPERTY.equals(e.getPropertyName())) {
            // The new value is cast, so only DiagnosticState values may be fired under this name.
            Diagnostic.DiagnosticState newStatus = (Diagnostic.DiagnosticState) e.getNewValue();
            switch(newStatus) {
              case FINISHED:
                closeAction.setEnabled(true);
                break;
              case NOT_STARTED:
              case RUNNING:
                closeAction.setEnabled(false);
            }
          }
        }
      });
  }
  
  @Override
  public String getTitle() {
    return getDiagnosticPage().getName();
  }
  
  @Override
  protected JComponent createContentPanel() {
    return null;
  }
  
  @Override
  public JComponent getContent() {
    // AFTER_LAST_LINE puts the buttons below the page, following the component orientation.
    JPanel root = new LayoutPanel(new BorderLayout());
    root.add(getDiagnosticPage(), BorderLayout.CENTER);
    root.add(createButtonPanel(), BorderLayout.AFTER_LAST_LINE);
    return root;
  }
  
  private JComponent getDiagnosticPage() {
    // Each call hides the active page's title again before returning it.
    DiagnosticPage page = (DiagnosticPage)getController().getActiveView();
    hideTitle(page);
    return page;
  }
  
  protected JComponent createButtonPanel() {
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    LocaleSettings.applyOrientation(buttonPanel);
    // The button is bound to closeAction, so enabling the action enables the button.
    button = new JButton(closeAction);
    buttonPanel.add(button);
    return buttonPanel;
  }
  
  public void setCloseAction(AbstractAction closeAction) {
    this.closeAction = closeAction;
  }
  
  public JButton getButton() {
    return button;
  }
  private Action closeAction;
  private JButton button;
}
