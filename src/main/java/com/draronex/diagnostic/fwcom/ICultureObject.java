/*
 * Contract for an object that carries a culture code it can change.
 */
package com.draronex.diagnostic.fwcom;

public interface ICultureObject {
    String getCulture();

    void setCulture(String value);
}
