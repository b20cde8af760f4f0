/*
 * Declares the types for cached reading histories: how much to keep, counted in minutes or points,
 * bit flags for kinds of cache update, and read-only timestamped series.
 */
package uk.co.galnorio.thermalib;

import java.security.InvalidParameterException;

interface ReadingHistory {
	enum ReadingRetentionUnit {
		MINUTES, 
		POINTS
	}	
	
	/**
	 * 
	 * An immutable class used for storing retention units
	 * 
	 */
	static class ReadingCacheBehavior {
		
		/**
		 * count is read in terms of unit, either a number of minutes or a number of points.
		 */
		private ReadingRetentionUnit unit;
		private int count;
		/**
		 * Retention period; stored but not used.
		 */
		private int period;
		
		public ReadingCacheBehavior(int count, ReadingRetentionUnit unit, int period) {
			this.count= count;
			this.unit = unit;
			this.period = period;
		}
		
		public ReadingRetentionUnit getUnit() {
			return unit;
		}
		
		public int getCount() {
			return count;
		}
		
		
	};

	/**
	 * Each value is a distinct bit, so types can be combined and tested with &. For example,
	 * NEW|INFILL gives 6, and 6 & EXPIRY is 0.
	 */
	public static class ReadingCacheUpdateType {
		public static final byte NEW = 4;
		public static final byte INFILL = 2;
		public static final byte EXPIRY = 1;
		public static final byte RETENTION_PERIOD_CHANGE = 8;
	}
	
	/**
	 * A generic interface for reading values along with their timestamps 
	 *  
	 */
	public interface TimestampedReading {
		long getTimeStamp();
		float getValue();
	}
	
	
	public interface ReadingSeries {
		ReadingSeries copy();
		int getCount();
		/**
		 * Returns the readings between two millisecond timestamps. includeTerminators chooses
		 * whether readings at or beyond the bounds are also returned.
		 */
		ReadingSeries getRangedSeries(long millisFrom, long millisTo, boolean includeTerminators) throws InvalidParameterException;
		TimestampedReading getReadingAt(int i) throws IndexOutOfBoundsException;
		long getTimestampFrom();
		long getTimestampTo();
	}

}
