/*
 * Scans a disk image for file signatures and encrypted volume headers, and prints each hit as an
 * LBA and a type in LBA order. Each 4096-sector chunk goes into a direct buffer. For that chunk,
 * signature matching is begun, the encrypted-header search runs, and then the matching is waited
 * for before the next chunk is read. Signature ids are drained in batches only at the end.
 */
package Example;

import Common.Buffers.CopyBuffer;
import DataMining.EncryptionVolumeFinder;
import DataMining.SignatureFinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Example caller: scans a disk image file with both finders.
 */
public class ScanImage
{
    /**
     * TYPES[i] names SIGNATURES[i], since BuildTree makes each signature's id its index.
     */
    private static final String[] TYPES = { "JPEG", "PNG", "PDF", "ZIP" };
    private static final byte[][] SIGNATURES = {
            { (byte)0xFF, (byte)0xD8, (byte)0xFF },
            { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' },
            { '%', 'P', 'D', 'F' },
            { 'P', 'K', 3, 4 } };

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: ScanImage <disk image file>");
            System.exit(1);
        }
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (InputStream in = new FileInputStream(args[0]))
        {
            SignatureFinder finder = new SignatureFinder(BuildTree(SIGNATURES), pool);
            Map<Long, String> finds = new TreeMap<>();
            byte[] chunk;
            // readNBytes gives a short last chunk and then an empty array, which ends the loop;
            // lba steps by 4096 because a full chunk is 4096 sectors of 512 bytes.
            for (long lba = 0; (chunk = in.readNBytes(4096 * 512)).length > 0; lba += 4096)
            {
                CopyBuffer buffer = new CopyBuffer(chunk);
                finder.BeginCalculateSignatures(buffer, lba);
                for (long header : EncryptionVolumeFinder.FindEncryptedSignatures(buffer, lba))
                    finds.put(header, "encrypted volume header");
                finder.WaitApplySignatures();
            }
            // FlushResults gives batches until it returns an empty map; encrypted headers went in
            // first, so a signature found at the same LBA replaces their label.
            for (Map<Long, Integer> batch; !(batch = finder.FlushResults()).isEmpty(); )
                batch.forEach((lba, id) -> finds.put(lba, TYPES[id]));
            finds.forEach((lba, type) -> System.out.println(lba + " " + type));
        }
        finally
        {
            pool.shutdown();
        }
    }

    /**
     * The serialized tree (see README); a signature's id is its index.
     */
    public static byte[] BuildTree(byte[]... signatures) throws IOException
    {
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < signatures.length; i++)
            all.add(i);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WriteNode(new DataOutputStream(bytes), signatures, all, 0);
        return bytes.toByteArray();
    }

    private static void WriteNode(DataOutputStream out, byte[][] signatures, List<Integer> group, int depth) throws IOException
    {
        // A signature as long as depth ends at this node and sets the id (a later duplicate wins,
        // -1 if none). The rest are grouped by their byte at depth, in first-seen order. For
        // example, PK and PK\3\4 give the node after P,K id 0 and one child for byte 3.
        int id = -1;
        Map<Byte, List<Integer>> children = new LinkedHashMap<>();
        for (int i : group)
            if (signatures[i].length == depth)
                id = i;
            else
                children.computeIfAbsent(signatures[i][depth], b -> new ArrayList<>()).add(i);
        out.writeInt(id);
        out.writeShort(children.size());
        for (Map.Entry<Byte, List<Integer>> child : children.entrySet())
        {
            out.writeByte(child.getKey());
            WriteNode(out, signatures, child.getValue(), depth + 1);
        }
    }
}
