/*
 * Holds the values of IN-list filters; a null or empty list counts as empty.
 */
package io.zennenex.holodesk.filter;

import java.util.ArrayList;

public abstract class InFilterTuple<T> extends FilterTuple {
  public ArrayList<T> inValues = null;

  protected boolean isEmpty() {
    return (inValues == null || inValues.size() == 0);
  }
}
