package uk.co.galnorio.thermalib;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import uk.co.galnorio.thermalib.ReadingHistory.ReadingSeries;
import uk.co.galnorio.thermalib.ReadingHistory.TimestampedReading;

class ReadingSeriesImpl implements MutableReadingSeries  {
    static Logger log = new Logger();

    @Override
    public ReadingSeries copy() {
        return trimmedCopy();
    }

    ReadingSeriesImpl() {
    }

    /**
     * This interface performs a similar job to ReadingSeries
     *
     * This lower level interface has no knowledge of offsets
     *
     * It just provides a simple list.
     */
    interface InternalReadingStore {
        void addReading(TimestampedReading reading);
        TimestampedReading getReading(int position);
        InternalReadingStore copy();
        /**
         * Trim the reading store to the readings between
         * fromIndex and toIndex-1.
         * @param fromIndex
         * @param toIndex
         * @return the number of slots removed from the low end of the
         *         store.
         */
        int trim(int fromIndex, int toIndex);
        
        /**
         * Shuffle elements rightwards within the store to give each block
         * exactly blockSize elements below endOffset.
         * @param startOffset
         * @param endOffset
         * @return the number of reading/empty positions inserted at the low end of the series
         */
        int alignHigh(int startOffset, int endOffset);
    }
    
    /**
     * A list of readings
     */
    private static class ListReadingStore extends ArrayList<TimestampedReading> implements InternalReadingStore {

        @Override
        public void addReading(TimestampedReading reading) {
            add(reading);
        }

        @Override
        public TimestampedReading getReading(int idx) {
            return get(idx);
        }

        @Override
        public InternalReadingStore copy() {
            return (InternalReadingStore) clone();
        }
        
        @Override
        public void trimToSize() {
            super.trimToSize();
        }

        @Override
        public int trim(int startOffset, int endOffset) {
            // Removes the tail first so endOffset is still measured against the untrimmed list.
            // The low end shrinks by exactly startOffset, which is the value returned.
            if (endOffset < size()) {
                removeRange(endOffset, size());
            }
            if (startOffset > 0) {
                removeRange(0, startOffset);
            }
            return startOffset;
        }

        @Override
        public int alignHigh(int startOffset, int endOffset) {
            // a plain ArrayList store doesn't need this function,
            // so pretend to do the align, so the outer layer maintains consistency of offsets.
            return 0;
        }
    }
    
    /**
     * Stores readings in a list of blocks, each holding up to blockSize readings.
     *
     */
    private static class BlockReadingStore implements InternalReadingStore {
        /**
         * Block length used for every store created by createStore.
         */
        static int defaultBlockSize = 3;

        /**
         * List of blocks
         * It's a list of NUM-SAMPLES/BLOCKSIZE blocks (rounded up)
         * 
         * Each block is upto BLOCKSIZE elements
         */
        private static class BlockList extends ArrayList<ReadingBlock> {
            private BlockList() {
                log.verbose("ReadingSeries", "Created BlockList");
                blockListCount++;
                logStats();
            }
            private void removeBlockRange(int fromIndex, int toIndex) {
                removeRange(fromIndex, toIndex);
            }
        }

        private static class ReadingBlock extends ArrayList<TimestampedReading> {
            private ReadingBlock() {
                super(defaultBlockSize);
                log.verbose("ReadingSeries", "Created ReadingBlock of size " + defaultBlockSize);
                blockCount++;
                logStats();
            }
        }
        BlockList blocks;
        private int storeCount = 0;
        private final int blockSize;
        private static int blockCount;
        private static int blockListCount;
        private static int shiftCount;
        private static long lastStatsTime;
        /**
         * Interval between statistics log lines, in milliseconds.
         */
        private static long statsIntervalMillis = 1;
        
        private static void logStats() {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastStatsTime >= statsIntervalMillis) {
                lastStatsTime = currentTime;
                log.info("ReadingCache", String.format(
                        "STATS:\n\tBlockCount : %d\n\tBlockListCount : %d\n\tShiftCount=%d",
                        blockCount, blockListCount, shiftCount));
            }
        }
        private BlockReadingStore(int blockSize) {
            this.blockSize = blockSize;
        }
        private BlockReadingStore(int blockSize, BlockList blocks, int storeCount) {
            log.verbose("ReadingSeries",
                    String.format("Create internal list with blocksize %d, %d-element blockilst, %d elements used",
                            blockSize, blocks.size(), storeCount));
            this.blockSize = blockSize;
            this.blocks = blocks;
            this.storeCount = storeCount;
        }
        
        @Override
        public void addReading(TimestampedReading reading) {
            if (blocks == null) { // could init in constructor
                blocks = new BlockList();
            }
            appendReading(blocks, reading);
            storeCount++;
        }
        
        private void appendReading(List<ReadingBlock> list, TimestampedReading reading) {
            ReadingBlock lastBlock = null;
            if (list.size() > 0) {
                lastBlock = list.get(list.size()-1);
            }
            if (lastBlock == null || lastBlock.size() == blockSize) {
                lastBlock = new ReadingBlock(); // start a new block when the last one is full
                blocks.add(lastBlock);
            }
            lastBlock.add(reading);
            log.verbose("ReadingSeries", String.format("Added reading %s to blocklist at block %d", reading.toString(), blocks.size()-1));
        }
        
        private int blockListSize() {
            return blocks==null ? 0 : blocks.size();
        }

        void appendStore(InternalReadingStore moreReadings) {
            // The argument must be a BlockReadingStore, or the cast throws ClassCastException.
            // Blocks are appended as they are, not repacked, so this store's last block must
            // already be full for block/index arithmetic to hold afterwards.
            BlockList otherBlockIL = ((BlockReadingStore)moreReadings).blocks;
            String originalString = blocks.toString();
            String toAppendString = ((BlockReadingStore)moreReadings).blocks.toString();
            blocks.addAll(otherBlockIL);
            log.verbose("ReadingSeries", String.format(
                            "appended blocklist %s to blocklist %s resulting in blocklist %s", toAppendString, originalString, blocks.toString()));
        }
        
        @Override
        public String toString() {
            return blocks.toString();
        }

        @Override
        public int alignHigh(int startOffset, int endOffset) {
            log.verbose("ReadingSeries", String.format("alignHigh(%d, %d), before align = %s", startOffset, endOffset, blocks.toString()));
            ReadingSeriesImpl.BlockReadingStore.BlockList destBlocks = new ReadingSeriesImpl.BlockReadingStore.BlockList();
            // Number of slots needed so the series end falls on a block boundary. With blockSize 3
            // and endOffset 7, this gives 3 - 1 = 2, so the end moves to 9. An exact multiple
            // gives blockSize here, which is treated as no shift.
            int shiftSize = blockSize - (endOffset % blockSize);
            if (shiftSize == blockSize) {
                shiftSize = 0;
            }
            // shift the block series rightwards by shiftSize elements
            if (shiftSize > 0) {
                // Each destination block takes the last shiftSize readings of the block to its
                // left, followed by the first blockSize-shiftSize readings of its own source
                // block. Block 0 is padded with nulls instead. Every source block but the last is
                // full, and the last holds the blockSize-shiftSize readings up to endOffset.
                for (int destBlockNum=0; destBlockNum<blocks.size(); destBlockNum++) {
                    ReadingBlock destBlock = new ReadingBlock();
                    if (destBlockNum == 0) {
                        for (int i=0; i<shiftSize; i++) {
                            destBlock.add(null); 
                        }
                    } else {
                        ReadingBlock leftSrcBlock = blocks.get(destBlockNum-1);
                        destBlock.addAll(leftSrcBlock.subList(blockSize - shiftSize, blockSize));
                    }
                    ReadingBlock rightSrcBlock = blocks.get(destBlockNum);
                    destBlock.addAll(rightSrcBlock.subList(0, blockSize-shiftSize));
                    destBlocks.add(destBlock);
                }
                blocks = destBlocks;
                // The padding nulls count as stored slots, so the caller must move both offsets up
                // by the returned amount.
                storeCount += shiftSize;
            }
            log.verbose("ReadingSeries", String.format("alignHigh(%d, %d), shift size = %d, after align = %s", startOffset, endOffset, shiftSize, blocks.toString()));
            return shiftSize;
        }
        
        @Override
        public int trim(int startOffset, int endOffset) {
            log.verbose("ReadingSeries", String.format(
                    "trim(%d,%d), before = %s", startOffset, endOffset, blocks.toString()));
            // Whole blocks lying entirely at or beyond endOffset are dropped from the tail.
            int numSlotsToNull = blockSize * blocks.size() - endOffset;
            int numBlocksAtEnd = numSlotsToNull/blockSize;
            if (numBlocksAtEnd > 0) {   
                blocks.removeBlockRange(blocks.size()-numBlocksAtEnd, blocks.size());
            }
            // A last block that runs past endOffset is cut to it, in a copy of its own since
            // copies share blocks, so that the next reading added lands at endOffset.
            int usedInLastBlock = endOffset - blockSize * (blocks.size() - 1);
            if (blocks.size() > 0 && usedInLastBlock < blocks.get(blocks.size() - 1).size()) {
                ReadingBlock lastBlock = new ReadingBlock();
                lastBlock.addAll(blocks.get(blocks.size() - 1).subList(0, usedInLastBlock));
                blocks.set(blocks.size() - 1, lastBlock);
            }
            // Only whole blocks below startOffset can be removed. The leftover startOffset %
            // blockSize slots stay, so the caller subtracts the returned slot count from its
            // offsets rather than startOffset itself.
            int blocksFreedAtStart = startOffset/blockSize;
            int numUnusedSlots = 0;
            if (blocksFreedAtStart > 0) {
                blocks.removeBlockRange(0, blocksFreedAtStart);
                numUnusedSlots = blocksFreedAtStart * blockSize;
            }
            
            log.verbose("ReadingSeries", String.format(
                    "trim(%d,%d), %d unused slots removed from start, after = %s", startOffset, endOffset, numUnusedSlots, blocks.toString()));
            
            return numUnusedSlots;
        }

        @Override
        public TimestampedReading getReading(int index) {
            checkIndex(index);
            // Readings are located by block index and position within the block. This relies on
            // every block except the last being exactly blockSize long.
            ReadingBlock block = blocks.get(index / blockSize);
            int posInBlock = index % blockSize;
            return block.get(posInBlock);
        }

        private void checkIndex(int index) {
            if (index < 0 || index > storeCount) {
                throw new IndexOutOfBoundsException(
                        String.format("index=%d, storeCount=%d", index, storeCount));
            }
        }
        
        @Override
        public InternalReadingStore copy() {
            // The BlockList clone is shallow, so the ReadingBlock objects are shared with the
            // source store. Trimming only removes whole blocks or replaces the last one, which
            // leaves the shared blocks intact; the last block, where readings are added, is
            // copied.
            BlockList blocksClone = (BlockList) blocks.clone(); 
            if (blocksClone.size() > 0) {
                ReadingBlock lastBlock = new ReadingBlock();
                lastBlock.addAll(blocksClone.get(blocksClone.size() - 1));
                blocksClone.set(blocksClone.size() - 1, lastBlock);
            }
            return new BlockReadingStore(blockSize, blocksClone, storeCount);
        }
    }
    
    private enum StoreType {
        Basic,
        Optim1
    };
    private StoreType storeType = StoreType.Optim1;

    private InternalReadingStore store = null;
    /*
     * startOffset and endOffset (exclusive) locate this series' readings within the store.
     * If the series is empty, then start == end.
     */
    private int startOffset = 0;
    private int endOffset = 0;
    
    /**
     * Copies only the store slots between startOffset and endOffset. The offsets are rebased by
     * the number of slots the trim dropped, so they still point at the same readings.
     */
    public ReadingSeriesImpl trimmedCopy() {
        ReadingSeriesImpl newReadingSeries;
        if (getCount() == 0) {
            newReadingSeries = new ReadingSeriesImpl();
        } else {
            InternalReadingStore storeCopy = store.copy();
            // The block store may keep a few blank leading slots, so the new startOffset can be
            // above zero.
            int remainingBlankReadings = storeCopy.trim(startOffset, endOffset);
            newReadingSeries = new ReadingSeriesImpl(startOffset-remainingBlankReadings, endOffset-remainingBlankReadings, storeCopy);
        }
        return newReadingSeries;
    }

    private ReadingSeriesImpl(int startOffset, int endOffset, InternalReadingStore storeCopy) {
        this();
        store = storeCopy;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * @return the timestamp of the oldest reading in this series.
     */
    @Override
    public long getTimestampFrom() {
        return getCount() == 0
            ? 0
            : store.getReading(startOffset).getTimeStamp(); 
    }

    /**
     * @return timestamp of the newest reading in this series.
     */
    @Override
    public long getTimestampTo() {
        return getCount()==0
            ? 0
            : store.getReading(endOffset-1).getTimeStamp();
    }

    /**
     * @return number of items in this series
     */
    @Override
    public int getCount() {
        return endOffset - startOffset;
    }

    @Override
    public TimestampedReading getReadingAt(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException(String.format("Index: %d, Size: %d", index, getCount()));
        }
        return store.getReading(startOffset+index);
    }
    
    @Override
    public ReadingSeries updatedWith(ReadingSeries newerSeries) {        
        ReadingSeriesImpl newerSeriesImpl = (ReadingSeriesImpl) newerSeries;
        ReadingSeriesImpl updatedSeries;
        if (newerSeriesImpl.getCount() == 0) {
            return trimmedCopy();
        } else if (getCount() == 0 || newerSeriesImpl.getTimestampFrom() <= getTimestampFrom()) {
            return newerSeriesImpl.trimmedCopy();
        }
        
        // The newer series' blocks are appended as they are, so a newer series that does not start
        // at store slot 0 is first copied into a store of its own that does.
        if (newerSeriesImpl.startOffset != 0) {
            ReadingSeriesImpl rebased = new ReadingSeriesImpl();
            for (int i = 0; i < newerSeriesImpl.getCount(); i++) {
                rebased.addReading(newerSeriesImpl.getReadingAt(i));
            }
            newerSeriesImpl = rebased;
        }
        // Every older reading timestamped at or after the newer series' first one is cut from the
        // end.
        long overlapFrom = newerSeriesImpl.store.getReading(0).getTimeStamp();
        updatedSeries = trimmedCopy();
        // Terminates because the newer series' first timestamp is above this series' first one
        // (checked earlier), so the loop stops before the series empties.
        while (updatedSeries.getTimestampTo() >= overlapFrom) {
            updatedSeries.endOffset--;
        }
        updatedSeries.store.trim(updatedSeries.startOffset, updatedSeries.endOffset);
        // Align pads the front with nulls so the kept readings end exactly on a block boundary.
        // Appending the newer store's blocks then keeps index = block * blockSize + position
        // valid.
        updatedSeries.trimAndAlignStore();
        // The cast requires the block store type. A Basic store would fail here.
        BlockReadingStore updatedSeriesStore = (BlockReadingStore)updatedSeries.store.copy();
        // Slot index where the appended blocks begin. For example, 3 blocks of 3 put the newer
        // series' slot 0 at index 9.
        int offsetDisplacement = updatedSeriesStore.blockListSize() * updatedSeriesStore.blockSize;
        updatedSeriesStore.appendStore(newerSeriesImpl.store.copy());
        updatedSeries.endOffset = offsetDisplacement + newerSeriesImpl.endOffset;
        updatedSeriesStore.storeCount += newerSeriesImpl.endOffset;
        updatedSeries.store = updatedSeriesStore;
        return updatedSeries;
    }
    
    public void trimAndAlignStore() {
        System.out.printf("trimAndAlignInternalStore()\n", toString());
        logState("BEFORE TRIM");
        int remainingBlankReadings = store.trim(startOffset, endOffset);
        shiftOffsets(-remainingBlankReadings);
        logState("AFTER TRIM, BEFORE ALIGN");
        int numNullsInserted = store.alignHigh(startOffset, endOffset);
        startOffset += numNullsInserted;
        endOffset += numNullsInserted;
        logState("AFTER ALIGN");
    }
    
    private void logState(String state) {
        System.out.printf("%s: %s\n", state, toString());
    }

    /**
     * Get all reading within a time range.
     * @param timestampFrom : start the range after this timestamp (0 for the start of the series)
     * @param timestampTo : end the range before this timestamp (0 for the end of the series)
     * @param startInclusive : also include readings at exactly timestampFrom or timestampTo
     * @return the readings in the range
     */
    @Override
    public ReadingSeries getRangedSeries(long timestampFrom, long timestampTo, boolean startInclusive) { 
        if (timestampFrom < 0) {
            throw new InvalidParameterException(String.format(
                    "getRangedSeries: timeFrom=%d (< 0)", timestampFrom));
        }
        if (timestampTo < 0) {
            throw new InvalidParameterException(String.format(
                    "getRangedSeries: timeTo=%d (< 0)", timestampTo));
        }
        if (timestampTo != 0 && timestampFrom > timestampTo) {
            throw new InvalidParameterException(String.format(
                    "getRangedSeries: timeFrom(%d) > timeTo(%d)", 
                    timestampFrom, timestampTo));
        }
        ReadingSeriesImpl rangedSeries = new ReadingSeriesImpl();
        if (getCount() != 0) {
            int start = -1;
            int end = -1;
            int count = getCount();
            // Scans from both ends at once. start comes from the front and end from the back, and
            // the loop stops once both are found or the two scan positions cross.
            for (int i=0; i<count && (start==-1 || end==-1); i++) {
                if (end!=-1 && startOffset + i > end) {
                    break;
                }
                long irTimestamp = store.getReading(startOffset + i).getTimeStamp();
                if (start == -1) {
                    if (timestampFrom == 0
                            || (startInclusive && irTimestamp == timestampFrom)
                            || irTimestamp > timestampFrom) {
                        start = startOffset + i;
                    }
                }
                if (start != -1 && startOffset + count - 1 - i < start) {
                    break;
                }
                irTimestamp = store.getReading(startOffset + count - 1 - i).getTimeStamp();
                if (end == -1) {
                    if (timestampTo == 0
                            || irTimestamp < timestampTo
                            || (startInclusive && irTimestamp == timestampTo)) {
                        end = startOffset + count - 1 - i;
                    }
                }
            }
            if (start != -1 && end != -1 && start <= end) {
                // The ranged series gets a trimmed copy of this series' store, so that adding to
                // or trimming either series leaves the other as it was.
                rangedSeries = new ReadingSeriesImpl(start, end+1, store).trimmedCopy();
            }
        }
        return rangedSeries;
    }
    
    @Override
    public void addReading(TimestampedReading tr) {
        // The first reading after empty or reset always starts a fresh store at offset 0.
        if (getCount() == 0) {
            store = createStore();
            startOffset = 0;
            endOffset = 1;
        } else {
            endOffset++;
        }
        store.addReading(tr);
    }

    private InternalReadingStore createStore() {
        InternalReadingStore store;
        switch (storeType) {
        case Basic:
            store = new ListReadingStore();
            break;
        case Optim1:
            store = new BlockReadingStore(BlockReadingStore.defaultBlockSize);
            break;
        default:
            throw new InternalError("Store Type Not Implemented");
            
        }
        return store;
    }

    @Override
    public void removeInitialReadings(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("ReadingSeriesImpl.removeReading. size="+getCount()+", count=" + n);
        } else if (n >= getCount()) {
            // Removing as many or more readings than exist empties the series and releases the
            // store.
            reset();
        } else {
            // Trimming frees whole leading blocks. Offsets are then shifted down by the number of
            // freed slots so they index the shortened store.
            startOffset += n;
            int remainingBlankReadings = store.trim(startOffset, endOffset);
            shiftOffsets(-remainingBlankReadings);
        }
    }
    
    private void shiftOffsets(int offsetDelta) {
        startOffset += offsetDelta;
        endOffset += offsetDelta;
    }
    
    private void reset() {
        store = null;
        startOffset = 0;
        endOffset = 0;
    }
    
    @Override
    public String toString() {
        // A series that has never held a reading, or has been reset, has no store: "null".
        return String.format("startOffset=%d, endOffset=%d, blocks=%s", startOffset, endOffset, String.valueOf(store));
    }
}
