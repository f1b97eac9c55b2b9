/*
 * Hands a data buffer and its starting logical block address to the native matcher and returns the
 * encrypted-volume signatures it reports, after rejecting a null buffer.
 */
package DataMining;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;

public class EncryptionVolumeFinder {
	/**
	 * Находит сигнатуры зашифрованных томов в передаваемой области данных.
	 * */
	public static long[]
	FindEncryptedSignatures (
			CopyBuffer BufferWithData,
			long Lba)
	{
		Preconditions.checkArgument(BufferWithData != null);
		return Native.MatchEncryptedVolumeSignature(
				BufferWithData.Buffer(),
				Lba);
	}
}
