/*
 * Serializable abstract base type with no members of its own.
 */
package io.zennenex.holodesk.storage.ds.metrics;

import java.io.Serializable;

public abstract class HolodeskMetrics implements Serializable {

}
