/*
 * Maps each pointer id to an owner value and remembers that pointer's last device and position,
 * all stored in parallel fixed-capacity arrays. Entries keep insertion order. Lookups scan the
 * first count slots linearly, and delete shifts later entries down to keep them contiguous. As a
 * result, indices used with keyAt and the other index accessors move after a delete.
 */
package io.github.caldaro.frontend;

public final class TouchInputManager {
    /**
     * Slot i of every array describes the same pointer; only slots below count are live.
     */
    private final int[] ids;
    private final int[] owners;
    private final int[] devices;
    private final float[] xs;
    private final float[] ys;
    private int count;

    public TouchInputManager(int capacity) {
        ids = new int[capacity];
        owners = new int[capacity];
        devices = new int[capacity];
        xs = new float[capacity];
        ys = new float[capacity];
    }

    private int index(int id) {
        for (int index = 0; index < count; index++) {
            if (ids[index] == id) return index;
        }
        return -1;
    }

    public void put(int id, int owner) {
        // A duplicate id is ignored, so its existing owner is kept rather than overwritten.
        if (index(id) >= 0) return;
        if (count == ids.length) throw new IllegalStateException("Pointer capacity reached");
        ids[count] = id;
        owners[count] = owner;
        // A new entry starts with device and position zero until remember is called.
        devices[count] = 0;
        xs[count] = 0;
        ys[count] = 0;
        count++;
    }

    public int get(int id, int fallback) {
        int index = index(id);
        return index < 0 ? fallback : owners[index];
    }

    public void remember(int id, int device, float x, float y) {
        int index = index(id);
        // An id that was never put is silently ignored.
        if (index >= 0) {
            devices[index] = device;
            xs[index] = x;
            ys[index] = y;
        }
    }

    public void delete(int id) {
        int index = index(id);
        if (index < 0) return;
        // For example, ids [5, 7, 9] with 7 deleted become [5, 9] and count drops to 2.
        for (int next = index + 1; next < count; next++) {
            ids[next - 1] = ids[next];
            owners[next - 1] = owners[next];
            devices[next - 1] = devices[next];
            xs[next - 1] = xs[next];
            ys[next - 1] = ys[next];
        }
        count--;
    }

    public void clear() {
        // Old contents stay in the arrays but are unreachable once count is zero.
        count = 0;
    }

    public int size() {
        return count;
    }

    /**
     * Index accessors check only array bounds, not count, so callers must keep index below size().
     */
    public int keyAt(int index) {
        return ids[index];
    }

    public int valueAt(int index) {
        return owners[index];
    }

    public void setValueAt(int index, int owner) {
        owners[index] = owner;
    }

    public int deviceAt(int index) {
        return devices[index];
    }

    public float xAt(int index) {
        return xs[index];
    }

    public float yAt(int index) {
        return ys[index];
    }
}
