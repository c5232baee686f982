/*
 * Holds the UI locale as static state and derives from it the component orientation, the zero
 * digit and a number formatter. initialize must run before normalize, which uses the formatter
 * directly; format falls back to String.valueOf until then. Right-to-left handling depends only on
 * the Arabic language code.
 */
package com.app.swing;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import com.jalnedor.common.Foundation;
import jni.com.garvivel.os.OSUtils;

public class LocaleSettings {
  public static final Locale ARABIC = new Locale("ar");

  private static Locale locale;
  private static char zeroDigit = '0';
  private static ComponentOrientation orientation = ComponentOrientation.LEFT_TO_RIGHT;

  public static void initialize(Locale newLocale) {
    locale = newLocale;
    // A null argument means the system locale is used; an Arabic locale passed in explicitly is
    // kept and switches the UI to right-to-left below.
    if (locale == null) {
      locale = OSUtils.getCurrentLocale();

      // Fall back to French when the system locale is Arabic
      if (isRightToLeft()) {
        locale = Locale.FRENCH;
      }
    }
    if (isRightToLeft()) {
      orientation = ComponentOrientation.RIGHT_TO_LEFT;
      // With this zero digit, the formatter prints the digits 0 to 9 as the ten characters
      // starting from this one.
      zeroDigit = '\u0660';
    }


    numberFormat = NumberFormat.getInstance(locale);
    if (numberFormat instanceof DecimalFormat) {
      DecimalFormat decimalFormat = (DecimalFormat) numberFormat;

      DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
      dfs.setZeroDigit(zeroDigit);
      decimalFormat.setDecimalFormatSymbols(dfs);
    }

    Foundation.LOG.trace("UserLanguage initialized");
  }

  private static boolean isRightToLeft() {
    // Only the language code is compared, so every Arabic regional variant counts.
    return getLanguage().equals(ARABIC.getLanguage());
  }

  private static String getLanguage() {
    return locale.getLanguage();
  }

  protected static NumberFormat numberFormat;

  public static String format(Number number) {
    if (numberFormat != null) {
      return numberFormat.format(number);
    } else {
      return String.valueOf(number);
    }
  }

  /**
   * Parses in the current locale and formats the result again; text that fails to parse becomes
   * the formatted zero. For example, in an English locale "1234.5" yields "1,234.5".
   */
  public static String normalize(String s) {
    Number number;
    try {
      number = numberFormat.parse(s);
    } catch (ParseException e) {
      number = 0;
    }

    return numberFormat.format(number);
  }

  public static void applyOrientation(Component c) {
    c.applyComponentOrientation(orientation);
  }

  public static ComponentOrientation getOrientation() {
    return orientation;
  }
}
