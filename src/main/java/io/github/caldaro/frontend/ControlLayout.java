/*
 * Keeps controls in a fixed-size array: register either replaces the control with the same ID in
 * place or appends a new one, and get and size see only the filled prefix.
 */
package io.github.caldaro.frontend;

/** Bounded registry of controls, identified by their IDs. */
public final class ControlLayout {

    private final ControlElement[] elements;
    private int count;

    public ControlLayout(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException();
        }
        elements = new ControlElement[capacity];
    }

    /**
     * Returns the slot index; a replacement keeps its old index, while a same-ID control of
     * another type throws.
     */
    public int register(ControlElement control) {
        for (int i = 0; i < count; i++) {
            if (elements[i].id.equals(control.id)) {
                if (elements[i].type != control.type) {
                    throw new IllegalArgumentException("ID used by another control type");
                }
                elements[i] = control;
                return i;
            }
        }
        if (count == elements.length) {
            throw new IllegalStateException("Control capacity reached");
        }
        elements[count++] = control;
        return count - 1;
    }

    public ControlElement get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException();
        }
        return elements[index];
    }

    public int size() {
        return count;
    }
}
