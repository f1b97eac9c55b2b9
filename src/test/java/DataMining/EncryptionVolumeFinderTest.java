/*
 * Checks that FindEncryptedSignatures returns the start LBA plus the sector index for each sector
 * with a LUKS or BitLocker mark, returns nothing for zeroed data, and throws on a null buffer.
 */
package DataMining;

import static org.junit.Assert.*;

import Common.Buffers.CopyBuffer;

import org.junit.Test;

public class EncryptionVolumeFinderTest
{
    @Test
    public void FindsLuksAndBitLockerHeaders()
    {
        // sector 3 is a short one, just long enough for the BitLocker mark at byte 3
        byte[] data = new byte[3 * 512 + 11];
        byte[] luks = { 'L', 'U', 'K', 'S', (byte)0xBA, (byte)0xBE };
        System.arraycopy(luks, 0, data, 512, 6);
        System.arraycopy("LUKS".getBytes(), 0, data, 1024, 4);
        System.arraycopy("-FVE-FS-".getBytes(), 0, data, 3 * 512 + 3, 8);
        // The bare LUKS letters in sector 2 are not expected; sector 1, where 0xBA 0xBE follow
        // them, is.
        assertArrayEquals(new long[] { 1001, 1003 }, EncryptionVolumeFinder.FindEncryptedSignatures(new CopyBuffer(data), 1000));
        assertEquals(0, EncryptionVolumeFinder.FindEncryptedSignatures(new CopyBuffer(new byte[2048]), 0).length);
        assertThrows(IllegalArgumentException.class, () -> EncryptionVolumeFinder.FindEncryptedSignatures(null, 0));
    }
}
