/*
 * Two callbacks: one for a Home press, one for a Menu-key press.
 */
package com.garnorio.pupupmenu;

public interface PopupMenuListener {
    void onHomePressed();

    void onKeycodeMenuPressed();
}
