package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * Disk data in a direct buffer, read by address by the native code.
 */
public class CopyBuffer
{
    private final ByteBuffer __Buffer;

    public CopyBuffer(byte[] data)
    {
        __Buffer = ByteBuffer.allocateDirect(data.length);
        __Buffer.put(data);
    }

    public ByteBuffer Buffer()
    {
        return __Buffer;
    }

    public int Size()
    {
        return __Buffer.capacity();
    }
}
