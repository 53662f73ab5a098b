/*
 * Iterator over exactly one item: hasNext is true until next has been called once, and next keeps
 * returning the same item.
 */
package io.zennenex.holodesk.storage.ds.iterator;

import java.util.Iterator;

public class OneItemIterator<T> implements Iterator<T> {
  T item = null;

  public OneItemIterator(T item){
    this.item = item;
  }

  private int count = 0;

  @Override
  public boolean hasNext() {
    return count < 1;
  }

  @Override
  public T next() {
    count ++;
    return item;
  }

  @Override
  public void remove() {

  }
}
