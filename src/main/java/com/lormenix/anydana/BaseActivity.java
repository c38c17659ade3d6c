/*
 * Hosts screens in a layered FrameLayout tree built in onCreate, where each container's position
 * in rootLayout decides what draws above what. Popups are stacked as children of the popup layer:
 * showPopupView pushes, getCurrentView peeks and closePopup pops. The layer's visibility follows
 * whether it holds any popups. runWithPassword ties the password keypad to one pending action
 * through passwordAction, and refreshTheme passes theme changes on to the screens.
 */
package com.lormenix.anydana;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.password.AppPasswordView;
import app.password.PairingKeyView;
import app.password.PasswordView;
import app.password.ViewActionListener;

/**
 * Base of the activities that host screens. It builds its own view tree, stacked back to front:
 * screens, popups, dialogs, alerts, and the password/pairing overlay. The progress and password
 * displays are the subclass's (the abstract methods of the four host interfaces).
 */
public abstract class BaseActivity extends BaseActivity2 implements ViewActionListener, AppPasswordView.Controller,
        PasswordView.PasswordCallbacks, PairingKeyView.PairingCallbacks {

    /**
     * Work handed to the progress display, run once it has been shown or hidden.
     */
    public interface ActivityAction {
        void run();
    }

    /**
     * Set to this in onCreate and valid only from then on.
     */
    protected BaseActivity context;
    protected FrameLayout rootLayout;
    protected FrameLayout screenContainer;
    protected FrameLayout popupContainer;
    protected FrameLayout dialogContainer;
    protected FrameLayout alertContainer;
    protected FrameLayout overlayContainer;
    /**
     * The single listener that runWithPassword has registered and that has not yet fired; null
     * when no action is waiting.
     */
    private PasswordView.PasswordListener passwordAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        rootLayout = new FrameLayout(this);
        // Added in back-to-front order, so the overlay, added last, draws above everything; only
        // the screen layer starts visible.
        screenContainer = addContainer(View.VISIBLE);
        popupContainer = addContainer(View.GONE);
        dialogContainer = addContainer(View.GONE);
        alertContainer = addContainer(View.GONE);
        overlayContainer = addContainer(View.GONE);
        setContentView(rootLayout);
    }

    private FrameLayout addContainer(int visibility) {
        FrameLayout container = new FrameLayout(this);
        container.setVisibility(visibility);
        rootLayout.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    protected abstract void hideViewAnimated(ViewGroup view);

    protected abstract void onViewCleared(ViewGroup view);

    /**
     * Puts the popup on top of the popup layer and shows the layer.
     */
    public void showPopupView(PopupView popup) {
        // Later popups are added after earlier ones and so draw above them.
        popupContainer.addView(popup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupContainer.setVisibility(View.VISIBLE);
    }

    public boolean isPopupShowing() {
        // Needs both a visible layer and at least one child, so an emptied but still visible layer
        // counts as no popup.
        return popupContainer.getVisibility() == View.VISIBLE && popupContainer.getChildCount() > 0;
    }

    /**
     * The top popup, or null when none is showing.
     */
    public View getCurrentView() {
        return isPopupShowing() ? popupContainer.getChildAt(popupContainer.getChildCount() - 1) : null;
    }

    /**
     * Removes the top popup; the layer is hidden once it holds none.
     */
    public void closePopup() {
        if (popupContainer.getChildCount() > 0) {
            popupContainer.removeViewAt(popupContainer.getChildCount() - 1);
        }
        // Checked even when nothing was removed, so calling this with no popup still hides the
        // layer and calls onViewCleared.
        if (popupContainer.getChildCount() == 0) {
            popupContainer.setVisibility(View.GONE);
            onViewCleared(popupContainer);
        }
    }

    /**
     * Asks for the pump password and runs the action once it has been entered. The keypad is
     * shown without a way to cancel, because its listeners are told of every hide. A later call
     * replaces an action still waiting; the message is not shown.
     */
    public void runWithPassword(String message, ActivityAction action) {
        // Drops the listener of an action still waiting, so only the newest action runs.
        removePasswordInputListener(passwordAction);
        passwordAction = new PasswordView.PasswordListener() {
            @Override
            public void onPasswordEvent() {
                // Removed after the keypad has finished telling its listeners.
                rootLayout.post(() -> removePasswordInputListener(this));
                // Cleared before the action runs, so a runWithPassword call made inside the action
                // finds nothing pending to replace.
                passwordAction = null;
                action.run();
            }
        };
        addPasswordInputListener(passwordAction);
        showPasswordView(true, false);
    }

    /**
     * Re-applies the current theme to the screens.
     */
    public void refreshTheme() {
        // Only direct children of the screen layer that are BaseScreens are themed; popups,
        // dialogs and alerts are not touched here.
        for (int i = 0; i < screenContainer.getChildCount(); i++) {
            View child = screenContainer.getChildAt(i);
            if (child instanceof BaseScreen) {
                ((BaseScreen) child).applyTheme();
            }
        }
    }
}
