package DataMining;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * The static block loads the DataMining library the first time the class is used. Initialize must
 * receive the signature tree before MatchSignature is called; the SignatureFinder constructor does
 * this.
 */
class Native
{
    static {
        // целевая dll для загрузки
        Helper.LoadNativeLibrary("DataMining");
    }

    /**
     * Инициализация поиска сигнатур.
     * @param nativeSignatureTree данные о деревьях сигнатур в сериализованном виде
     */
    static native void Initialize(byte[] nativeSignatureTree);


    /**
     * Поиск сигнатуры в данных
     * @param data участок памяти (передаётся только при нулевом смещении)
     * @param offset смещение внутри переданного участка
     * @return найденная сигнатура (если, естественно, существует)
     */
    static native int MatchSignature(ByteBuffer data, int offset);

    /**
     * Поиск сигнатур зашифрованных разделов в данных
     * @param data данные для анализа
     * @param currentLba адрес, к которому относится эта инфа
     * @return найденные сигнатуры
     */
    static native long[] MatchEncryptedVolumeSignature(ByteBuffer data, long currentLba);
}
