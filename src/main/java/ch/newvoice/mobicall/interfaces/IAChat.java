/*
 * Callback interface with one method that receives an added InstantMessageLine.
 */
package ch.newvoice.mobicall.interfaces;

import at.newvoice.mobicall.records.InstantMessageLine;

public interface IAChat {
    void onLineAdded(InstantMessageLine line);
}
