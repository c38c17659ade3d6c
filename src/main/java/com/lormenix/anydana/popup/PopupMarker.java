/*
 * Empty interface with no methods, so implementing it adds only a type.
 */
package com.lormenix.anydana.popup;

public interface PopupMarker {

}
