#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Serialized signature tree (see README) and the region given to MatchSignature at offset 0. */
static unsigned char *Tree;
static jsize TreeSize;
static const unsigned char *Data;
static jlong DataSize;

/* Returns the position just past the node at pos, or -1 when it runs past the tree. */
static long SkipNode(long pos)
{
    if (pos < 0 || pos + 6 > TreeSize)
        return -1;
    int count = Tree[pos + 4] << 8 | Tree[pos + 5];
    pos += 6;
    for (int i = 0; i < count && pos >= 0; i++)
        pos = SkipNode(pos + 1);
    return pos;
}

JNIEXPORT void JNICALL Java_DataMining_Native_Initialize(JNIEnv *env, jclass cls, jbyteArray tree)
{
    free(Tree);
    TreeSize = (*env)->GetArrayLength(env, tree);
    Tree = malloc(TreeSize + 1);
    (*env)->GetByteArrayRegion(env, tree, 0, TreeSize, (jbyte *)Tree);
}

JNIEXPORT jint JNICALL Java_DataMining_Native_MatchSignature(JNIEnv *env, jclass cls, jobject data, jint offset)
{
    if (data != NULL)
    {
        Data = (*env)->GetDirectBufferAddress(env, data);
        DataSize = (*env)->GetDirectBufferCapacity(env, data);
    }
    jint result = -1;
    long node = 0;
    for (jlong i = offset; node >= 0 && node + 6 <= TreeSize; i++)
    {
        jint id = (jint)((unsigned)Tree[node] << 24 | Tree[node + 1] << 16 | Tree[node + 2] << 8 | Tree[node + 3]);
        if (id >= 0)
            result = id;
        if (i >= DataSize)
            break;
        int count = Tree[node + 4] << 8 | Tree[node + 5];
        long child = node + 6;
        node = -1;
        for (int c = 0; c < count && child >= 0 && child < TreeSize; c++)
        {
            if (Tree[child] == Data[i])
            {
                node = child + 1;
                break;
            }
            child = SkipNode(child + 1);
        }
    }
    return result;
}

JNIEXPORT jlongArray JNICALL Java_DataMining_Native_MatchEncryptedVolumeSignature(JNIEnv *env, jclass cls, jobject data, jlong currentLba)
{
    static const unsigned char luks[] = { 'L', 'U', 'K', 'S', 0xBA, 0xBE };
    const unsigned char *bytes = (*env)->GetDirectBufferAddress(env, data);
    jlong size = (*env)->GetDirectBufferCapacity(env, data);
    jsize count = 0;
    jlong *found = malloc(sizeof(jlong) * (size / 512 + 1));
    for (jlong sector = 0; sector * 512 < size; sector++)
    {
        const unsigned char *start = bytes + sector * 512;
        jlong left = bytes + size - start;
        if ((left >= 6 && !memcmp(start, luks, 6)) || (left >= 11 && !memcmp(start + 3, "-FVE-FS-", 8)))
            found[count++] = currentLba + sector;
    }
    jlongArray result = (*env)->NewLongArray(env, count);
    (*env)->SetLongArrayRegion(env, result, 0, count, found);
    free(found);
    return result;
}
