/*
 * Represents a set of enum constants as bits of one int, where bit n stands for the constant with
 * ordinal n. Membership, union and intersection become single bitwise operations, and equality and
 * hashing use only the bit pattern.
 */
package com.b.util;

/*
 * A flags-optimized set. Supports fast operations using Enum.ordinal to test for presence in the set.
 */
public class EnumFlags<C extends Enum<C>> {
  private int bits;
  private final int constantCount;
  private Class<C> enumClass;

  protected EnumFlags(Class<C> enumClass) {
    this.enumClass = enumClass;
    C[] constants = enumClass.getEnumConstants();
    constantCount = constants.length;
  }

  protected EnumFlags(Class<C> enumClass, int bits) {
    this(enumClass);
    setBits(bits, true);
  }

  protected EnumFlags(EnumFlags<C> set) {
    // The copy keeps the same enum class and bits, and later changes to either set do not affect
    // the other.
    this(set.enumClass, set.bits);
  }

  public boolean isEmpty() {
    return bits == 0;
  }

  public void add(C c) {
    setFlag(c, true);
  }

  public void union(EnumFlags<C> right) {
    bits |= right.bits;
  }

  public void fill() {
    // Sets the low constantCount bits; for example, three constants give the mask 0b111.
    bits |= ((1 << constantCount) - 1);
  }

  public void remove(C c) {
    setFlag(c, false);
  }

  private void setFlag(C c, boolean set) {
    // Checked only when assertions are enabled.
    assert c.ordinal() < constantCount;
    int n = 1 << c.ordinal();
    if (set) {
      bits |= n;
    } else {
      bits &= ~n;
    }
  }

  public int getFlags() {
    return bits;
  }

  public void addAll(EnumFlags<C> set) {
    bits |= set.bits;
  }

  protected void setBits(int bitmask, boolean bool) {
    if (bool) {
      bits |= bitmask;
    } else {
      bits &= ~bitmask;
    }

  }

  public boolean contains(C c) {
    return hasOrdinal(c.ordinal());
  }

  /**
   * An empty argument list builds mask 0 and so returns false.
   */
  public final boolean containsAny(C... set) {
    int bitmask = 0;
    for (C c : set) {
      bitmask |= (1 << c.ordinal());
    }
    return intersectsMask(bitmask);
  }

  protected final boolean hasOrdinal(int ordinal) {
    return intersectsMask((1 << ordinal));
  }

  public final boolean intersects(EnumFlags<C> set) {
    // A null argument counts as no overlap.
    return set != null && intersectsMask(set.bits);
  }

  protected final boolean intersectsMask(int mask) {
    return (bits & mask) != 0;
  }

  public final void retainAll(EnumFlags<C> set) {
    bits &= set.bits;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    EnumFlags<?> enumFlags = (EnumFlags<?>) o;
    return bits == enumFlags.bits;
  }

  @Override
  public int hashCode() {
    return bits;
  }

  public String toString() {
    return "flags=" + Integer.toHexString(bits);
  }
}
