package uk.co.galnorio.thermalib;

interface Device_ReadingHistory {
	
	
	/**
	 * Returns the {@link ReadingHistory.ReadingCacheBehavior} used for this device's internal cache.
	 * 
	 */
	ReadingHistory.ReadingCacheBehavior getReadingCacheBehavior();
	
	/**
	 * Can be used on instantiation or at any later point to modify the cache characteristics.
	 * 
	 */
	void setReadingCacheBehavior(ReadingHistory.ReadingCacheBehavior behaviour);
	/**
	 * Declared to throw Exception, so callers must catch or rethrow any checked exception.
	 */
	void requestFullHistory() throws Exception;
	
	
}
