package com.nortedor.util;

import java.util.BitSet;

public class BitSetUtil {

	/**insert a zero bit at index. shift up all the bits above index
	 * one place*/
		public static void insert(BitSet set, int index) {
		// Runs downward from size() so each bit is copied up before it is overwritten. Writing bit
		// size() can grow the set.
		for (int ii = set.size(); ii > index; --ii) {
			if (set.get(ii - 1)) {
				set.set(ii);
			} else {
				set.clear(ii);
			}
		}
		set.clear(index);
	}

		/**delete a bit at index. shifts down the bits above index*/
	public static void delete(BitSet set, int index) {
		int currentSize = set.size();
		// Runs upward so each bit is read before the bit above it is copied down onto it.
		for (int ii = index + 1; ii < currentSize; ++ii) {
			if (set.get(ii)) {
				set.set(ii - 1);
			} else {
				set.clear(ii - 1);
			}
		}
	}

    /** Prints a bitset before and after an insert and a delete */
    public static void main(String[] args) {
		// Expected output is {0}, then {1} after the insert, then {0} again after the delete.
		BitSet test = new BitSet();
		test.set(0);
		System.out.println("Bit zero set " + test);
		BitSetUtil.insert(test, 0);
		System.out.println("Bit one inserted " + test);
		BitSetUtil.delete(test, 0);
		System.out.println("Bit one deleted " + test);
	}

}
