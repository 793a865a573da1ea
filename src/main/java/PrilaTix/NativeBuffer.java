package PrilaTix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * A byte buffer that hands its data to its owner: a Data event each time it is flushed or holds
 * capacity bytes, an End event when it closes.
 */
class NativeBuffer {
    /**
     * While true, flush sends nothing and data keeps gathering.
     */
    boolean initializing;
    private final Buffer events;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final SettingTable settings = new SettingTable();
    private boolean sticky;
    private boolean append;
    private boolean open = true;
    private int capacity;
    private int count;
    private int index;
    private String label = "";
    private String charset = "UTF-8";

    NativeBuffer(Buffer events, Object owner) {
        this.events = events;
    }

    /** Sticky data stays in the buffer after it was delivered. */
    void setSticky(boolean sticky) throws KeyException {
        // Sticky data is sent again, along with the new bytes, on each following flush.
        this.sticky = sticky;
    }

    boolean isSticky() {
        return sticky;
    }

    /** Bytes held before they are delivered without a flush; 0 waits for the flush. */
    void setCapacity(int capacity) throws KeyException {
        if (capacity < 0) {
            throw new KeyException(101, "Invalid capacity: " + capacity);
        }
        this.capacity = capacity;
    }

    void setLabel(String label) throws KeyException {
        this.label = label == null ? "" : label;
    }

    String getLabel() {
        return label;
    }

    void setCount(int count) throws KeyException {
        this.count = count;
    }

    int getCount() {
        return count;
    }

    void setIndex(int index) throws KeyException {
        // The index may equal the size, which marks the end.
        if (index < 0 || index > data.size()) {
            throw new KeyException(102, "Index out of range: " + index);
        }
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    boolean isEnd() {
        return index >= data.size();
    }

    /** In append mode new bytes are added to the data held instead of replacing it. */
    void setMode(boolean append) throws KeyException {
        this.append = append;
    }

    void setBytes(byte[] bytes) throws KeyException {
        // Replace mode drops the data held and rewinds the index before writing.
        if (!append) {
            data.reset();
            index = 0;
        }
        write(bytes);
    }

    void write(byte[] bytes) throws KeyException {
        if (!open) {
            throw new KeyException(103, "The buffer is closed.");
        }
        if (bytes != null) {
            data.write(bytes, 0, bytes.length);
        }
        // The whole buffer is flushed, not just capacity bytes. With capacity 10, writes of 8 and
        // 5 bytes send one 13-byte Data event.
        if (capacity > 0 && data.size() >= capacity) {
            flush();
        }
    }

    void setOpen(boolean open) throws KeyException {
        if (open) {
            this.open = true;
        } else {
            close();
        }
    }

    boolean isOpen() {
        return open;
    }

    /** Sets the name of the charset of the text. */
    void setName(String name) throws KeyException {
        try {
            // Stores the canonical name, so "utf8" becomes "UTF-8". A null name fails here too.
            charset = Charset.forName(name).name();
        } catch (RuntimeException e) {
            throw new KeyException(e, 104, "Unknown charset: " + name);
        }
    }

    String getCharset() {
        return charset;
    }

    String getText() {
        // Decodes all the data held, whatever the index.
        return new String(data.toByteArray(), Charset.forName(charset));
    }

    int getSize() {
        return data.size();
    }

    /** "name=value" stores a setting; "name" returns it. */
    String lookup(String setting) throws KeyException {
        return settings.exchange(setting);
    }

    /** Drops the data held and tells the owner how much was dropped. */
    void reset() throws KeyException {
        int dropped = data.size();
        data.reset();
        index = 0;
        // The next Data event is numbered 1 again. The Reset event is sent even when nothing was
        // dropped.
        count = 0;
        events.onEvent(1, "Reset: " + dropped + " bytes dropped.");
    }

    void flush() throws KeyException {
        // An empty buffer sends no event and does not raise the count.
        if (initializing || data.size() == 0) {
            return;
        }
        count++;
        events.onData(data.toByteArray(), label, count);
        if (!sticky) {
            data.reset();
            index = 0;
        }
    }

    void close() throws KeyException {
        // Only the first close sends End, and it comes after the last data is flushed.
        if (open) {
            flush();
            open = false;
            events.onEnd();
        }
    }
}
