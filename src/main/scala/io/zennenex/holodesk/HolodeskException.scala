/*
 * Declares an exception type whose only state is the message passed to Exception.
 */
package io.zennenex.holodesk

class HolodeskException(msg: String) extends Exception(msg) {

}
