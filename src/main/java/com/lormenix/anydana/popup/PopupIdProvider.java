/*
 * Declares one method that returns a popup id string.
 */
package com.lormenix.anydana.popup;

public interface PopupIdProvider {
    String getPopupId2();
}
