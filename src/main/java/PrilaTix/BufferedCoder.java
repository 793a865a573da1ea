/*
 * Base for a coder that reads bytes from an input window set by the caller and hands encoded
 * output to a BitCoder. The caller sets input with setInput or setInputRange, subclasses read it
 * through readByte and implement process, and readAndCount and finishBlock copy coded bytes into
 * the caller's buffer. The mode field tracks the run's stage. The status checks also require the
 * BitCoder to report that it is complete.
 */
package PrilaTix;

abstract class BufferedCoder {
    static final int STATE_START = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_FLUSH = 2;
    static final int STATE_DONE = 3;
    static final int MASK_16BIT = 0xFFFF;
    static final short NO_VALUE = -1;
    static final int EOB_SYMBOL = 257;
    public static final int DEFAULT_LIMIT = 1000;
    byte[] workBuffer;
    int phase;
    int step;
    byte[] inputBuffer;
    int inputPos;
    int inputEnd;
    long totalBytes;
    BitCoder coder;
    int mode;

    /**
     * Leaves the input window as it is; only the counters, the state and the BitCoder are reset.
     */
    public void reset() {
        mode = STATE_START;
        totalBytes = 0;
        coder.reset();
        phase = STATE_ACTIVE;
        step = 1;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isInputExhausted() {
        return inputPos == inputEnd && coder.isComplete();
    }

    public boolean isFlushing() {
        return mode == STATE_FLUSH && coder.isComplete();
    }

    public boolean isIdle() {
        return mode == STATE_START && coder.isComplete();
    }

    /**
     * totalBytes counts only bytes moved through this method, not those copied out by finishBlock.
     */
    public int readAndCount(byte[] bytes, int start, int count) {
        int bytesRead = coder.encode(bytes, start, count);
        totalBytes = totalBytes + bytesRead;
        return bytesRead;
    }

    /**
     * STATE_START serves here as the value 0. The method writes a 3-bit zero, pads to a byte
     * boundary, then writes a 16-bit zero and its complement 0xFFFF before copying the output out.
     */
    public int finishBlock(byte[] bytes, int start, int count) {
        coder.writeBits(STATE_START, 3);
        coder.flushBits();
        coder.writeBits(STATE_START, 16);
        coder.writeBits(MASK_16BIT, 16);
        return coder.encode(bytes, start, count);
    }

    public abstract int process(byte[] input, int start, int length) throws CryptoException;

    public void setInput(byte[] input) {
        setInputRange(input, 0, input.length);
    }

    public void setInputRange(byte[] input, int offset, int length) {
        inputBuffer = input;
        inputPos = offset;
        // inputEnd is exclusive: offset 4 with length 3 reads indices 4, 5 and 6.
        inputEnd = offset + length;
    }

    public void markActive() {
        mode = STATE_ACTIVE;
    }

    public void markDone() {
        mode = STATE_DONE;
    }

    int readByte() {
        // Masking with 255 makes each byte read as 0 to 255 (a byte of -1 becomes 255), so -1 is
        // free to mean the input has ended.
        return inputPos == inputEnd ? -1 : inputBuffer[inputPos++] & 255;
    }
}
