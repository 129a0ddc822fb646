/*
 * Defines an immutable control with an ID, a kind, a priority and a command mask; the constructor
 * rejects a null type or an ID that is not 1 to 80 letters, digits, dots, underscores or hyphens.
 */
package io.github.caldaro.frontend;

/** Immutable on-screen control definition. */
public final class ControlElement {

    public enum Type {
        BUTTON, MENU, DPAD, LEFT_ANALOG, RIGHT_ANALOG
    }

    public final String id;
    public final Type type;
    public final int priority;
    /** Masked boolean commands represented by the element. */
    public final int commandMask;

    public ControlElement(String id, Type type, int priority, int commandMask) {
        if (id == null || !id.matches("[A-Za-z0-9._-]{1,80}") || type == null) {
            throw new IllegalArgumentException("Invalid control ID/type");
        }
        this.id = id;
        this.type = type;
        this.priority = priority;
        this.commandMask = commandMask;
    }
}
