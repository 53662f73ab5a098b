// Stand-in for the host Spark's InterruptibleIterator: an iterator of a task, over a delegate.
package org.apache.spark

class InterruptibleIterator[+T](val context: TaskContext, val delegate: Iterator[T]) extends Iterator[T] {
  def hasNext: Boolean = delegate.hasNext
  def next(): T = delegate.next()
}
