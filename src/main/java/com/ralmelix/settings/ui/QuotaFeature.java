package com.ralmelix.settings.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import com.ralmelix.livemark.home.admin.net.QuotaSettings;

/**
 * a console feature that switches the quota on or off
 */
public class QuotaFeature extends TimeFeatureBase<TimeQuotaFeature> {
  public static final String QUOTA_SELECTED = "quotaSelected";


  private Action toggleAction2 = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        setQuota(getActiveView().getEnableCheckBox().isSelected());
      }
    };



  /**
   * The property change carries the old and new values; markChanged gets false when the value did
   * not actually change.
   */
  public void setQuota(boolean b) {
    QuotaSettings quota = getProfile().getQuota();
    boolean prev = quota.isEnabled();
    quota.setEnabled(b);
    boolean differs = prev != b;
    firePropertyChange2(QUOTA_SELECTED, prev, b);
    markChanged(differs);
  }


  public Action getToggleAction() {
    return toggleAction2;
  }


}
