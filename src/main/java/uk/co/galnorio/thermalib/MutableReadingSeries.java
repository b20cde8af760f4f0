/*
 * Extends a reading series so it can append readings, merge in another series and drop leading
 * readings.
 */
package uk.co.galnorio.thermalib;

interface MutableReadingSeries extends ReadingHistory.ReadingSeries {
	void addReading(ReadingHistory.TimestampedReading reading);
	ReadingHistory.ReadingSeries updatedWith(ReadingHistory.ReadingSeries newReadings);
	void removeInitialReadings(int index);
}
