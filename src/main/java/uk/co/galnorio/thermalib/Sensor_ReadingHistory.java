package uk.co.galnorio.thermalib;

import uk.co.galnorio.thermalib.ReadingHistory.ReadingCacheBehavior;
import uk.co.galnorio.thermalib.ReadingHistory.ReadingSeries;

/**
 * Access to the reading history held by a Sensor.
 */
interface Sensor_ReadingHistory {
    /**
     * Get (a snapshot) of the series that this Sensor holds.
     * This allows access to the cached history
     */
    ReadingSeries getCachedReadingsSnapshot();

    /**
     * Returns the given series updated with the latest readings.
     */
    ReadingSeries updateSeriesWithLatestReadings(ReadingSeries oldSeries);
    
    /**
     * @return the current ReadingCacheBehavior being used.
     */
    ReadingCacheBehavior getReadingCacheBehavior();
    /**
     * ReadingCacheBehavior controls the reading-data-maintaining behavior.
     */
    void setReadingCacheBehavior(ReadingCacheBehavior cacheBehavior);

}
