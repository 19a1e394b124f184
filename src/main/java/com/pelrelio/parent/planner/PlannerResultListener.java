package com.pelrelio.parent.planner;

/**
 * Outcome of PlannerModeDialog: OK (delete false) or delete (true), then the dialog closed.
 */
public interface PlannerResultListener {
    void onConfirm(boolean delete);

    void onClosed();
}
