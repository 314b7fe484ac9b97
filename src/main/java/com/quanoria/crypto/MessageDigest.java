package com.quanoria.crypto;

/**
 *  The <code>MessageDigest</code> interface produces a fixed-size output of the given data.
 */
public interface MessageDigest
{

    /**
     *  Get the algorithm of this <code>MessageDigest</code> object.
     *
     *  @return the string name of the algorithm.
     */
    String getAlgorithm();

    /**
     *  Get the digest length in bytes.
     *
     *  @return the digest length in bytes.
     */
    int getDigestLength();

    /**
     *  Clone the digest.
     *
     *  @return the digest instance.
     */
    MessageDigest cloneDigest();

    /**
     *  Resets the digest for further use.
     *
     *  @return the reset digest.
     */
    MessageDigest reset();

    /**
     *  Updates the digest using the specified byte.
     *
     *  @param input the byte with which to update the digest.
     */
    void update(byte input);

    /**
     *  Updates the digest using the specified array of bytes, starting at a given offset.
     *
     *  @param input the array of bytes with which to update the digest.
     *  @param off  the offset.
     *  @param len  the length.
     */
    void update(byte[] input, int off, int len);

    /**
     *  Completes the hash computation.
     *
     *  @return the complete hash.
     */
    byte[] digest();

}
