/*
 * Finds signatures in disk data one 512-byte sector at a time through the native matcher and
 * collects them by logical block address. BeginCalculateSignatures submits a scan to the pool that
 * writes sector hits into a shared scratch array. WaitApplySignatures waits for that scan, moves
 * the hits into a concurrent address-to-id map and counts each id. FlushResults drains that map in
 * batches. Each Begin should be followed by a Wait before the next Begin, since only one pending
 * task and one scratch array exist.
 */
package DataMining;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class SignatureFinder
{
	/**
	 * Количество элементов, изымаемых из контейнера при flush'е за 1 раз
	 */
    public static int MAX_FLUSH_BATCH_SIZE = 150000;
    /**
     * Ids already applied more than this many times are no longer recorded by later scans.
     */
    private static final int SIGNATURE_COUNT_LIMIT = 1000000;
    private class SignaturesFindResult
    {
        public SignaturesFindResult(
                boolean mapEmpty,
                long lba,
                long lbCount) {
            MapEmpty = mapEmpty;
            Lba = lba;
            LbCount = lbCount;
        }
        public boolean MapEmpty = true;
        public long Lba;
        public long LbCount;
    }

    /**
     * Holds one signature id per sector of the current buffer, with -1 for none, so a buffer may
     * span at most 4096 sectors (2 MiB).
     */
    private final int[] __TemporaryLbaToSignatureId = new int[4096];
    private Future<SignaturesFindResult> __ResultTask;
     
    private final Map<Long, Integer> __LbaToSignatureIdMap;
    private final Map<Integer, Integer> __SignatureIdToCountMap;
    private final ExecutorService __Pool;
    
    public SignatureFinder(byte[] signatureTree, ExecutorService pool)
    {
        if (signatureTree == null)
            throw new IllegalArgumentException("signatureTree");
        __Pool = pool;
        __LbaToSignatureIdMap = Maps.newConcurrentMap();
        __SignatureIdToCountMap = Maps.newConcurrentMap();
        Native.Initialize(signatureTree);
    }

    private void UpdateOptimizationStats(int signatureId)
    {
        Integer count = __SignatureIdToCountMap.get(signatureId);
        if (count == null)
            __SignatureIdToCountMap.put(signatureId, 1);
        else
            __SignatureIdToCountMap.put(signatureId, count + 1);
    }

    public void BeginCalculateSignatures(final CopyBuffer SourceBuffer, final long startLba)
    {
        Preconditions.checkArgument(SourceBuffer != null);
        __ResultTask = __Pool.submit(new Callable<SignaturesFindResult>()
        {
            @Override
            public SignaturesFindResult call() throws Exception
            {
                // Clears the hits left from the previous buffer, since the array is reused.
                Arrays.fill(__TemporaryLbaToSignatureId, -1);
                boolean mapEmpty = true;
                // Rounds up so that a partial last sector counts: 1000 bytes gives 2 sectors,
                // matching the two loop offsets 0 and 512.
                long lbCount = (int)Math.ceil(SourceBuffer.Size()/512.0F);
                // буфер передаётся только для первого сектора, далее используется смещение
                for (int offset = 0; offset < SourceBuffer.Size(); offset += 512)
                {
                    ByteBuffer buffer = offset == 0 ? SourceBuffer.Buffer() : null;
                    int signatureId = Native.MatchSignature(buffer, offset);
                    Integer foundCount = __SignatureIdToCountMap.get(signatureId);
                    // A negative id means no match; the cap reads counts applied by earlier Wait
                    // calls, not counts from this scan.
                    if (signatureId >= 0
                            && (foundCount == null || foundCount <= SIGNATURE_COUNT_LIMIT))
                    {
                        __TemporaryLbaToSignatureId[offset / 512] = signatureId;
                        mapEmpty = false;
                    }
                }
                return new SignaturesFindResult(mapEmpty, startLba, lbCount);
            }
        });
    }

    public void WaitApplySignatures() throws InterruptedException, ExecutionException
    {
        if (__ResultTask == null)
            return;

        SignaturesFindResult result = __ResultTask.get();
        if (result.MapEmpty)
            return;
        else
        {
            // The absolute address is the start plus the sector index: start 100 and index 3 give
            // 103.
            for (int i = 0; i < result.LbCount; i++)
                if (__TemporaryLbaToSignatureId[i] >= 0)
                {
                    int signature = __TemporaryLbaToSignatureId[i];
                    __LbaToSignatureIdMap.put(result.Lba + i, signature);
                    UpdateOptimizationStats(signature);
                }
        }
    }

    public Map<Long, Integer> FlushResults()
    {
        // With 200000 pending entries this returns 150000 and leaves 50000 for the next call.
        int flushSize = Math.min(MAX_FLUSH_BATCH_SIZE, __LbaToSignatureIdMap.size());
        Map<Long, Integer> result = new HashMap<Long, Integer>(flushSize);
        int addedCount = 0;
        // Each entry is removed as it is copied, so flushed entries are not returned again.
        for (long key:__LbaToSignatureIdMap.keySet())
        {
            if (addedCount >= flushSize)
                break;
            int signatureId = __LbaToSignatureIdMap.remove(key);
            result.put(key, signatureId);
            addedCount++;
        }
        return result;
    }
}
