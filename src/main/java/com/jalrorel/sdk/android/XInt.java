/*
 * Holds an int in encoded form: set reverses the value's bit order and XORs the result with a
 * fixed mask, and get undoes both steps, so only the encoded word is stored. The arithmetic
 * helpers decode, compute with normal int wrap-around, store the re-encoded result and return the
 * plain value. Equality, hashing, array copying and stream I/O all work on the encoded word
 * directly, so values written with writeTo can be read back only through readFrom.
 */
package com.jalrorel.sdk.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class XInt {
    // Transformation params
    private final int XOR = 0xf75af96e;

    private int data;

    public XInt(int value) {
        set(value);
    }

    public int get() {
        // After set(1), data is 0x80000000 XOR the mask; the XOR removes the mask and the loop
        // moves bit 31 back to bit 0, giving 1.
        int i = 0, res = 0, n1 = data ^ XOR;
        for (; i < 32; i++)
            res = res | ((n1 >>> 31 - i) & 1) << i;
        return res;
    }

    public int set(int value) {
        int i = 0, n1 = 0;
        // Bit i of the result takes bit 31 - i of value, so 1 becomes 0x80000000 before the mask
        // is applied.
        for (; i < 32; i++)
            n1 = n1 | ((value >>> 31 - i) & 1) << i;
        data = n1 ^ XOR;
        return value;
    }

    public void set(XInt v) {
        data = v.data;
    }

    public int add(int v) {
        return set(get() + v);
    }

    public int sub(int v) {
        return set(get() - v);
    }

    public int mul(int v) {
        return set(get() * v);
    }

    /**
     * Dividing or taking a remainder by zero throws ArithmeticException before set runs, leaving
     * data unchanged.
     */
    public int div(int v) {
        return set(get() / v);
    }

    public int rem(int v) {
        return set(get() % v);
    }

    @Override
    public String toString() {
        return get() + "";
    }

    @Override
    public boolean equals(final Object obj) {
        // The encoding is one-to-one, so equal words mean equal values; a null or non-XInt
        // argument throws inside the try and yields false.
        try {
            return ((XInt) obj).data == this.data;
        } catch (Throwable error) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return data;
    }

    public static final XInt[] createArray(final int aSize, final int aValue) {
        final XInt[] res = new XInt[aSize];
        XInt.fillArray(res, aValue);
        return res;
    }

    public static final XInt[] createArray(final int[] aValues) {
        final XInt[] res = new XInt[aValues.length];
        XInt.fillArray(res, aValues);
        return res;
    }

    public static final void fillArray(final XInt[] aXInts, final int aValue) {
        for (int i = 0; i < aXInts.length; i++) {
            aXInts[i] = new XInt(aValue);
        }
    }

    public static final void fillArray(final XInt[] aXInts, final int[] aValues) {
        for (int i = 0; i < aXInts.length; i++) {
            aXInts[i] = new XInt(aValues[i]);
        }
    }

    /**
     * aDst must be at least as long as aSrc and hold non-null elements, whose encoded words are
     * overwritten in place.
     */
    public static final void copyArray(final XInt[] aSrc, final XInt[] aDst) {
        for (int i = 0; i < aSrc.length; i++) {
            aDst[i].data = aSrc[i].data;
        }
    }

    public static final boolean arraysEquals(final XInt[] aFirst, final XInt[] aSecond) {
        if (aFirst == aSecond) {
            return true;
        }
        if (aFirst == null || aSecond == null) {
            return false;
        }
        if (aFirst.length != aSecond.length) {
            return false;
        }
        // Elements must be non-null, or a NullPointerException escapes.
        for (int i = 0; i < aFirst.length; i++) {
            if (aFirst[i].data != aSecond[i].data) {
                return false;
            }
        }
        return true;
    }

    public final void readFrom(final DataInputStream aIn) throws IOException {
        data = aIn.readInt();
    }

    public final void writeTo(final DataOutputStream aOut) throws IOException {
        aOut.writeInt(data);
    }

}
