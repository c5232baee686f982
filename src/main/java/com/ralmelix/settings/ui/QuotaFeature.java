package com.ralmelix.settings.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import com.ralmelix.livemark.home.admin.net.ConnectionStats;

/**
 * a console feature that switches the quota on or off
 */
public class QuotaFeature extends TimeFeatureBase<TimeQuotaFeature> {
  public static final String QUOTA_SELECTED = "quotaSelected";


  private Action enableAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        setQuota(getActiveView().getEnableCheckBox().isSelected());
      }
    };



  /**
   * The property change carries the old and new values; setModified gets false when the value did
   * not actually change.
   */
  public void setQuota(boolean b) {
    ConnectionStats quota = getCurrentProfile().getConnectTime();
    boolean prev = quota.isEnabled();
    quota.setUse(b);
    boolean differs = prev != b;
    firePropertyChange(QUOTA_SELECTED, prev, b);
    setModified(differs);
  }


  public Action getEnableAction() {
    return enableAction;
  }


}
