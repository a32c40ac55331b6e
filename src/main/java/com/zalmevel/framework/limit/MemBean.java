/*
 * Mutable holder for one memory and GC snapshot. It stores a time string plus committed/used pairs
 * and counters under the short names S, E, T, P, YGC, YGCT, FGC and FGCT. Numbers default to 0 and
 * setters store values as given, with no checks.
 */
package com.zalmevel.framework.limit;

public class MemBean {
	/**
	 * Package-private and defaulting to the empty string; callers choose its format.
	 */
	String currentTime = "";
	private long SCommitted = 0;
	private long SUsed = 0;
	private long ECommitted = 0;;
	private long EUsed = 0;;
	private long TCommitted = 0;;
	private long TUsed = 0;;
	private long PCommitted = 0;;
	private long PUsed = 0;;
	private long YGC = 0;;
	private long YGCT = 0;;
	private long FGC = 0;;
	private long FGCT = 0;;

	public long getSCommitted() {
		return SCommitted;
	}

	/**
	 * Each setter writes its argument straight into the matching field.
	 */
	public void setSCommitted(long committed) {
		SCommitted = committed;
	}

	public long getSUsed() {
		return SUsed;
	}

	public void setSUsed(long used) {
		SUsed = used;
	}

	public long getECommitted() {
		return ECommitted;
	}

	public void setECommitted(long committed) {
		ECommitted = committed;
	}

	public long getEUsed() {
		return EUsed;
	}

	public void setEUsed(long used) {
		EUsed = used;
	}

	public long getTCommitted() {
		return TCommitted;
	}

	public void setTCommitted(long committed) {
		TCommitted = committed;
	}

	public long getTUsed() {
		return TUsed;
	}

	public void setTUsed(long used) {
		TUsed = used;
	}

	public long getPCommitted() {
		return PCommitted;
	}

	public void setPCommitted(long committed) {
		PCommitted = committed;
	}

	public long getPUsed() {
		return PUsed;
	}

	public void setPUsed(long used) {
		PUsed = used;
	}

	public long getYGC() {
		return YGC;
	}

	public void setYGC(long ygc) {
		YGC = ygc;
	}

	public long getYGCT() {
		return YGCT;
	}

	public void setYGCT(long ygct) {
		YGCT = ygct;
	}

	public long getFGC() {
		return FGC;
	}

	public void setFGC(long fgc) {
		FGC = fgc;
	}

	public long getFGCT() {
		return FGCT;
	}

	public void setFGCT(long fgct) {
		FGCT = fgct;
	}

	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}
}
