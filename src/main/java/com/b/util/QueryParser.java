/*
 * Splits a query string on '&' into name/value pairs, cutting each piece at its first '='.
 */
package com.b.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import com.jalnedor.common.Foundation;

/**
 * String query parser.
 */
public class QueryParser {
  private QueryParser() {
  }

  public static Map<String, String> parse(String query) {
    Map<String, String> map = new HashMap<>();
    // StringTokenizer skips empty pieces, so "a=1&&b=2" yields two pairs.
    StringTokenizer st = new StringTokenizer(query, "&");

    while (st.hasMoreTokens()) {
      String token = st.nextToken();

      try {
        int index = token.indexOf('=');
        // Pieces without '=' are dropped. "a=b=c" maps a to "b=c", a repeated name keeps its last
        // value, and nothing is URL-decoded.
        if (index != -1) {
          String name = token.substring(0, index);
          String value = token.substring(index + 1);
          map.put(name, value);
        }
      } catch (IndexOutOfBoundsException e) {
        if (Foundation.LOG.isWarnEnabled()) {
          Foundation.LOG.warn("Invalid query string " + token, e);
        }
      }

    }

    return map;
  }
}
