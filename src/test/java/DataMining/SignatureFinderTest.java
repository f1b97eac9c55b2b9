/*
 * Tests SignatureFinder with a fresh finder and single-thread pool for each test, and shuts the
 * pool down afterwards. Scan runs Begin, Wait and Flush in that order on one buffer and returns
 * the LBA-to-id map. The tests cover longest match, LBA offsets, batched flushing, the count limit
 * and null arguments.
 */
package DataMining;

import static Example.ScanImage.BuildTree;
import static org.junit.Assert.*;

import Common.Buffers.CopyBuffer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SignatureFinderTest
{
    private ExecutorService __Pool;
    private SignatureFinder __Finder;

    @Before
    public void SetUp() throws Exception
    {
        __Pool = Executors.newSingleThreadExecutor();
        // id 0: PK, id 1: PK\3\4, id 2: %PDF
        __Finder = new SignatureFinder(BuildTree("PK".getBytes(), "PK\3\4".getBytes(), "%PDF".getBytes()), __Pool);
    }

    @After
    public void TearDown()
    {
        __Pool.shutdown();
    }

    // Junk sectors, each starting with the text of its index.
    private static CopyBuffer Sectors(int size, String... texts)
    {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte)'x');
        // Text i is copied to offset i * 512, so it starts sector i; an empty text leaves that
        // sector all x.
        for (int i = 0; i < texts.length; i++)
            System.arraycopy(texts[i].getBytes(), 0, data, i * 512, texts[i].length());
        return new CopyBuffer(data);
    }

    private Map<Long, Integer> Scan(CopyBuffer buffer, long startLba) throws Exception
    {
        __Finder.BeginCalculateSignatures(buffer, startLba);
        __Finder.WaitApplySignatures();
        return __Finder.FlushResults();
    }

    @Test
    public void FindsLongestSignatureAtEachSector() throws Exception
    {
        CopyBuffer buffer = Sectors(5 * 512 + 100, "PK\3\4", "", "PK!", "%PD!", "", "%PDF");
        // Sector 0 gives id 1, the longer of PK and PK\3\4. Sector 3 (%PD!) matches nothing.
        // Sector 5, only 100 bytes long, still gives id 2. Each LBA is 100 plus the sector index.
        assertEquals(Map.of(100L, 1, 102L, 0, 105L, 2), Scan(buffer, 100));
    }

    @Test
    public void LaterBufferAndFlushBatches() throws Exception
    {
        __Finder.BeginCalculateSignatures(Sectors(3 * 512, "PK", "PK", "PK"), 0);
        __Finder.WaitApplySignatures();
        // the second buffer adds LBA 12 alone, not the ids of the first one at LBAs 10 and 11
        __Finder.BeginCalculateSignatures(Sectors(3 * 512, "", "", "%PDF"), 10);
        __Finder.WaitApplySignatures();
        int batch = SignatureFinder.MAX_FLUSH_BATCH_SIZE;
        // The static batch size is set to 2 and restored in finally, so other tests see the usual
        // value; the four results (LBAs 0, 1, 2 and 12) come out as 2, then 2, then an empty map.
        SignatureFinder.MAX_FLUSH_BATCH_SIZE = 2;
        try
        {
            assertEquals(2, __Finder.FlushResults().size());
            assertEquals(2, __Finder.FlushResults().size());
            assertTrue(__Finder.FlushResults().isEmpty());
        }
        finally
        {
            SignatureFinder.MAX_FLUSH_BATCH_SIZE = batch;
        }
    }

    @Test
    public void DropsIdsCountedOverLimit() throws Exception
    {
        // 245 * 4096 applications pass SIGNATURE_COUNT_LIMIT (1000000) only with the last buffer.
        CopyBuffer full = new CopyBuffer("PK".repeat(4096 * 256).getBytes());
        for (int i = 0; i < 245; i++)
            assertEquals(4096, Scan(full, 0).size());
        // The 246th scan yields nothing for id 0, while a %PDF sector still yields id 2.
        assertTrue(Scan(full, 0).isEmpty());
        assertEquals(Map.of(0L, 2), Scan(Sectors(512, "%PDF"), 0));
    }

    @Test
    public void RefusesNullsAndWaitsForNothing() throws Exception
    {
        // Wait without a prior Begin returns without error.
        __Finder.WaitApplySignatures();
        assertThrows(IllegalArgumentException.class, () -> new SignatureFinder(null, __Pool));
        assertThrows(IllegalArgumentException.class, () -> __Finder.BeginCalculateSignatures(null, 0));
    }
}
