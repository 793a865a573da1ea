/*
 * Adapts a NativeBuffer to the Buffer interface. Each setter and action is forwarded to the native
 * object, and its checked KeyException is rethrown as the unchecked BufferRuntimeException, so
 * callers need no throws clauses. The wrapper passes itself twice to the NativeBuffer constructor
 * and also implements the onData, onEvent and onEnd callbacks, which it relays to an optional
 * BufferListener. The listener can be swapped at any time with setListener; while it is null,
 * callbacks are dropped.
 */
package PrilaTix;

public class BufferWrapper implements Buffer {
    /**
     * Assigned only in the constructor, and a failure there aborts construction, so every wrapper
     * that is returned holds a non-null native buffer.
     */
    private NativeBuffer buffer = null;
    private BufferListener listener = null;

    public BufferWrapper() {
        this(null);
    }

    public BufferWrapper(BufferListener listener) {
        this.listener = listener;
        // The six defaults are written while the native buffer's initializing field is true. It is
        // set back to false only after all of them succeed; a KeyException aborts construction
        // with BufferRuntimeException.
        try {
            this.buffer = new NativeBuffer(this, this);
            this.buffer.initializing = true;
            this.buffer.setSticky(false);
            this.buffer.setCapacity(0);
            this.buffer.setLabel("");
            this.buffer.setCount(0);
            this.buffer.setIndex(0);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
        this.buffer.initializing = false;
    }

    /**
     * Replaces the listener that receives relayed callbacks; passing null stops delivery without
     * touching the native buffer.
     */
    public void setListener(BufferListener listener) {
        this.listener = listener;
    }

    public boolean isEnd() {
        return this.buffer.isEnd();
    }

    public void setFlag(boolean flag) {
        try {
            this.buffer.setSticky(flag);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public boolean isFlagSet() {
        return this.buffer.isSticky();
    }

    public void setMode(boolean mode) {
        try {
            this.buffer.setMode(mode);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public void setBytes(byte[] bytes) {
        try {
            // The array is cloned, so later changes the caller makes to its own array do not reach
            // the buffer; null is passed on as null.
            this.buffer.setBytes(bytes != null ? bytes.clone() : null);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public void setBytesRange(byte[] bytes, int offset, int length) {
        try {
            // Only the window of the given length starting at offset is handed on, cut out by
            // Codec.slice.
            this.buffer.setBytes(Codec.slice(bytes, offset, length));
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public void setText(String text) {
        try {
            // The text is encoded with the native buffer's charset as it stands at call time, so
            // changing the charset later does not re-encode it.
            this.buffer.setBytes(Codec.encode(text, this.buffer.getCharset()));
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public boolean isOpen() {
        return this.buffer.isOpen();
    }

    public void setOpen(boolean open) {
        try {
            this.buffer.setOpen(open);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public String getText() {
        return this.buffer.getText();
    }

    public void setName(String name) {
        try {
            this.buffer.setName(name);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public int getSize() {
        return this.buffer.getSize();
    }

    public void setLabel(String label) {
        try {
            this.buffer.setLabel(label);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public int getCount() {
        return this.buffer.getCount();
    }

    public void setCount(int count) {
        try {
            this.buffer.setCount(count);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public String getLabel() {
        return this.buffer.getLabel();
    }

    public void setCapacity(int capacity) {
        try {
            this.buffer.setCapacity(capacity);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public int getIndex() {
        return this.buffer.getIndex();
    }

    public void setIndex(int index) {
        try {
            this.buffer.setIndex(index);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    /**
     * Key lookup is delegated to the native buffer; a lookup failure surfaces as
     * BufferRuntimeException wrapping the KeyException.
     */
    public String lookup(String key) {
        try {
            return this.buffer.lookup(key);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public void reset() {
        try {
            this.buffer.reset();
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public void flush() {
        try {
            this.buffer.flush();
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public void write(byte[] bytes) {
        try {
            this.buffer.write(bytes);
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    public void close() {
        try {
            if (this.buffer != null) {
                this.buffer.close();
            }
        } catch (KeyException e) {
            throw new BufferRuntimeException(e);
        }
    }

    /**
     * Callbacks from the native buffer arrive here. Each of the three is relayed only when a
     * listener is set and is otherwise ignored.
     */
    public void onData(byte[] data, String label, int count) {
        if (this.listener != null) {
            this.listener.onData(data, label, count);
        }
    }

    public void onEvent(int id, String message) {
        if (this.listener != null) {
            this.listener.onEvent(id, message);
        }
    }

    public void onEnd() {
        if (this.listener != null) {
            this.listener.onEnd();
        }
    }
}
