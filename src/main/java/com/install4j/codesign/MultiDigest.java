/*
 * A MessageDigest that passes every reset and update on to a fixed list of underlying digests, in
 * list order, so one pass over the data feeds them all.
 */
package com.install4j.codesign;

import java.security.MessageDigest;
import java.util.List;

public class MultiDigest extends MessageDigest {
    /**
     * Array built from the list at construction, so later changes to the list are not seen here.
     */
    private final MessageDigest[] digests;

    public MultiDigest(List<MessageDigest> digests) {
        // The algorithm name is a fixed label, not an algorithm looked up from a provider.
        super("MULTIPLE_ALGORITHMS");
        this.digests = digests.toArray(digests.toArray(new MessageDigest[0]));
    }

    @Override
    public void engineReset() {
        for (MessageDigest digest : digests) {
            digest.reset();
        }
    }

    @Override
    public void engineUpdate(byte b) {
        for (MessageDigest digest : digests) {
            digest.update(b);
        }
    }

    @Override
    public void engineUpdate(byte[] input, int offset, int len) {
        for (MessageDigest digest : digests) {
            digest.update(input, offset, len);
        }
    }

    @Override
    public byte[] engineDigest() {
        return new byte[0];
    }

}
