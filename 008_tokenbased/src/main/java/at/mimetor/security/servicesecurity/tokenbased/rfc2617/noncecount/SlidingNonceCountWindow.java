/*
 * Accepts each nonce count at most once within a ring of windowSize slots centred on the highest
 * accepted count. mark measures how far the new count is from that highest count, then does one of
 * three things: it checks and flags a slot in the past, it resets the ring for a count at least
 * windowSize ahead, or it clears the slots the window leaves behind and advances. pointer plus
 * offset equals the highest accepted count, which starts at 0.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617.noncecount;

import at.mimetor.commons.lang.Arguments;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

import java.util.Arrays;

/**
 * Speicher fuer nonce-count.
 */
final class SlidingNonceCountWindow implements UsedNonceCount {

	private static final long serialVersionUID = 1L;
	private static final String USED_MESSAGE = "Nonce-Count bereits verwendet";

	/**
	 * Slot (pointer + d) modulo length records whether count highest + d was accepted, for each d
	 * from past to future.
	 */
	private final boolean[] marks;

	private final int future;
	private final int past;

	private int pointer = 0;
	private long offset = 0;

	SlidingNonceCountWindow(int windowSize) {
		Arguments.require(windowSize, Arguments.Predicates.greaterThan(1), "windowSize less than 2");
		this.marks = new boolean[windowSize];
		// past and future bound the covered distance from the highest count, exactly windowSize
		// counts in all: 64 gives -32 to 31, and 5 gives -2 to 2.
		this.past = 0 - (windowSize / 2);
		this.future = windowSize % 2 == 0 ? (windowSize / 2) - 1 : windowSize / 2 ;
	}

	@Override
	public void mark(long newCount) throws TokenNotAuthenticException {
		if(newCount < 1L) {
			throw new TokenNotAuthenticException("Nonce-Count ungueltig: " + newCount);
		}

		// newPointer can only be casted to int if newCount is in range over MapSize
		final int index = (int) (newCount - offset);

		// Counts more than -past below the highest count fall off the ring and are rejected as
		// used: with size 64 and highest 100, count 67 fails and 68 is checked.
		this.failIfInUnknownPast(index);

		final int newPointer = this.newPointerOf(index);

		if(this.isInThePast(index)) {
			this.failIfUsed(newPointer);
			this.mark(newPointer);
		} else if(this.isInAFutureWithoutAPast(index)) {
			this.clearMarks();
			this.movePointer(0);
			this.mark(0);
			this.moveOffset(newCount);
		} else {
			this.failIfUsedInKnownFuture(index, newPointer);
			this.clearMarks(newPointer);
			this.movePointer(newPointer);
			this.mark(newPointer);
			this.wrapOffsetIfNecessary(index);
		}
	}

	/**
	 * A new slot taken modulo length means the ring passed slot 0, so offset grows by one length
	 * to keep offset plus pointer equal to the new count; distances up to windowSize-1 keep index
	 * below twice the length.
	 */
	private void wrapOffsetIfNecessary(int index) {
		assert index - this.marks.length < this.marks.length;
		if(index >= this.marks.length) {
			this.offset += this.marks.length;
		}
	}

	private void moveOffset(long newOffset) {
		this.offset = newOffset;
	}

	private void clearMarks() {
		Arrays.fill(this.marks, false);
	}

	private void movePointer(int newPointer) {
		this.pointer = newPointer;
	}

	private void mark(int index) {
		this.marks[index] = true;
	}

	/**
	 * Clears, inclusive and wrapping at the array end, every slot from the old window start to the
	 * new window end; with size 64, moving from 0 to 10 clears slots 32 to 41, which held counts
	 * -32 to -23 and now stand for 32 to 41.
	 */
	private void clearMarks(int newPointer) {
		final int oldPointer = this.pointer;

		final int newWindowEnd = newPointer + this.future;
		final int endOfGarbage;
		if (newWindowEnd >= this.marks.length) {
			endOfGarbage = newWindowEnd - this.marks.length;
		} else {
			endOfGarbage = newWindowEnd;
		}

		final int oldWindowStart = oldPointer + this.past;
		final int startOfGarbage;
		if(oldWindowStart < 0) {
			startOfGarbage = oldWindowStart + this.marks.length;
		} else {
			startOfGarbage = oldWindowStart;
		}

		// if start position of old window is after the new start position, then the window has already wrapped around the map end
		if(startOfGarbage > endOfGarbage) {
			Arrays.fill(this.marks, 0, endOfGarbage + 1, false);
			Arrays.fill(this.marks, startOfGarbage, this.marks.length, false);
		} else {
			Arrays.fill(this.marks, startOfGarbage, endOfGarbage + 1, false);
		}
	}

	/**
	 * With size 64, index -5 (previous lap) gives slot 59 and index 70 gives slot 6.
	 */
	private int newPointerOf(int index) {
		final int newPointer;

		if(index < 0) {
			newPointer = this.marks.length + index;
		} else if(index >= this.marks.length) {
			newPointer = index % this.marks.length;
		} else {
			newPointer = index;
		}
		assert newPointer >= 0 && newPointer < this.marks.length : newPointer;
		return newPointer;
	}

	private void failIfInUnknownPast(int index) throws TokenNotAuthenticException {
		if((index - pointer) < past) {
			throw new TokenNotAuthenticException(USED_MESSAGE);
		}
	}

	private void failIfUsed(int newPointer) throws TokenNotAuthenticException {
		if(marks[newPointer]) {
			throw new TokenNotAuthenticException(USED_MESSAGE);
		}
	}

	/**
	 * Beyond pointer + future the slot still carries a flag from the old past, which clearMarks
	 * discards, so only counts inside the window are checked for reuse.
	 */
	private void failIfUsedInKnownFuture(int index, int newPointer) throws TokenNotAuthenticException {
		if(!this.isInAFutureBeyondTheWindow(index)) {
			this.failIfUsed(newPointer);
		}
	}

	private boolean isInAFutureBeyondTheWindow(int index) {
		return index > (this.pointer + this.future);
	}

	private boolean isInThePast(int index) {
		return (index - pointer) < 0;
	}

	private boolean isInAFutureWithoutAPast(int index) {
		return index > this.pointer + this.future - this.past;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 97 * hash + Arrays.hashCode(this.marks);
		hash = 97 * hash + this.future;
		hash = 97 * hash + this.past;
		hash = 97 * hash + this.pointer;
		hash = 97 * hash + (int) (this.offset ^ (this.offset >>> 32));
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final SlidingNonceCountWindow other = (SlidingNonceCountWindow) obj;
		if (this.future != other.future) {
			return false;
		}
		if (this.past != other.past) {
			return false;
		}
		if (this.pointer != other.pointer) {
			return false;
		}
		if (this.offset != other.offset) {
			return false;
		}
		return Arrays.equals(this.marks, other.marks);
	}
}
