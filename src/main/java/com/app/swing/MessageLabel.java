/*
 * Label whose text, tooltip and icon come from a LabelInfo. Its name and description are rendered
 * as styled HTML, then passed through MessageFormat with the given arguments.
 */
package com.app.swing;

import java.text.MessageFormat;

import javax.swing.Icon;

import com.b.util.StringUtils;

public class MessageLabel extends NamedLabel {
  public MessageLabel(@app.annotation.NonNull LabelInfo info) {
    super(info.getName(), info.getDescription());
    update(info);
  }

  public void update(LabelInfo info) {
    // Passes one null argument, so MessageFormat still runs: a "{0}" placeholder becomes "null"
    // and single quotes act as quoting.
    update(info, new Object[]{null});
  }

  public void update(@app.annotation.NonNull LabelInfo info, @app.annotation.Nullable Object... args) {
    setIdentifier(info.getDescription());

    String description = HtmlUtil.styledHtml(info.getName(), info.getDescription());

    if (args != null) {
      description = MessageFormat.format(description, args);
    }

    super.setText(description);

    String tooltip = info.getTooltip();
    // A null or empty tooltip leaves any earlier tooltip in place.
    if (!StringUtils.isNullOrEmpty(tooltip)) {
      super.setToolTipText(tooltip);
    }

    super.setIcon(info.getIcon());
  }

  @Override
  public void setText(String text) {
    super.setText(text);
  }

  @Override
  public void setIcon(Icon icon) {
    super.setIcon(icon);
  }
}
