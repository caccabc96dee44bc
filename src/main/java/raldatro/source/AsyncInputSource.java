/*
 * Marker subtype of InputSource that adds no methods of its own.
 */
package raldatro.source;

public interface AsyncInputSource extends InputSource {

}
