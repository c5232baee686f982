/*
 * Dialog wrapper for the main window that has no button panel; the qualified owner.super call
 * binds this inner wrapper type to its owning view.
 */
package com.ralmelix.ui;

import app.annotation.Nullable;
import com.ralmelix.ui2.BaseView;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;

class MainWindowHelper extends BaseView.DialogWrapper
{

  MainWindowHelper( MainWindow owner, Dimension reference, BaseView parentView, JFrame frame )
  {
    owner.super( reference,  parentView,  frame);
  }

  @Override
  @Nullable
  protected JComponent createButtonPanel()
  {
    return null;
  }
}
