// Stand-in for the host Spark's Logging trait, over commons-logging.
package org.apache.spark

import org.apache.commons.logging.{Log, LogFactory}

trait Logging {
  @transient private var log_ : Log = null

  protected def log: Log = {
    // Unlike Spark, no default log4j setup runs here; commons-logging alone picks the logger.
    if (log_ == null) log_ = LogFactory.getLog(getClass.getName.stripSuffix("$"))
    log_
  }

  protected def logInfo(msg: => String): Unit = if (log.isInfoEnabled) log.info(msg)
  protected def logDebug(msg: => String): Unit = if (log.isDebugEnabled) log.debug(msg)
  protected def logWarning(msg: => String): Unit = if (log.isWarnEnabled) log.warn(msg)
  protected def logWarning(msg: => String, e: Throwable): Unit = if (log.isWarnEnabled) log.warn(msg, e)
  protected def logError(msg: => String): Unit = if (log.isErrorEnabled) log.error(msg)
  protected def logError(msg: => String, e: Throwable): Unit = if (log.isErrorEnabled) log.error(msg, e)
}
