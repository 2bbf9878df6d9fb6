/*
 * Loads each PKCS#11 library file at most once per process, keyed by absolute path. The loaded
 * library is used either to list the slots that hold a token or to open the token at a slot
 * position. Both entry points are synchronized on the class, which guards the shared library map.
 * Opened tokens are registered with Initializer, whose shutdown hook closes them.
 */
package com.install4j.security.pkcs11;

import com.install4j.security.Pkcs11Exception;
import com.install4j.signing.pkcs11.slots.Pkcs11Slot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pkcs11.jacknji11.CKRException;
import org.pkcs11.jacknji11.CK_SLOT_INFO;
import org.pkcs11.jacknji11.Cryptoki;
import org.pkcs11.jacknji11.CryptokiE;

/**
 * Opens PKCS#11 libraries, once per library file, and the tokens in their slots.
 */
public class Pkcs11Slots {
    /**
     * Keyed by absolute path, so one file named by relative and absolute paths shares one loaded
     * library; entries are never removed.
     */
    private static final Map<String, Cryptoki> libraries = new HashMap<>();

    static long[] listSlotIds(CryptokiE cryptoki) {
        // true restricts the list to slots that currently hold a token.
        return cryptoki.GetSlotList(true);
    }

    static CK_SLOT_INFO getSlotInfo(CryptokiE cryptoki, long slotId) {
        return cryptoki.GetSlotInfo(slotId);
    }

    /**
     * The slots with a token present, in the order of their slot indexes.
     */
    public static synchronized List<Pkcs11Slot> listSlots(File library) throws Pkcs11Exception {
        CryptokiE cryptoki = new CryptokiE(libraries.computeIfAbsent(library.getAbsolutePath(), Cryptoki::new));
        try {
            List<Pkcs11Slot> slots = new ArrayList<>();
            long[] slotIds = listSlotIds(cryptoki);
            // The list position i, not the slot id, becomes the slot's index, and openToken
            // expects the same position.
            for (int i = 0; i < slotIds.length; i++) {
                CK_SLOT_INFO slotInfo = getSlotInfo(cryptoki, slotIds[i]);
                // The PKCS#11 description and manufacturer fields are fixed width and padded with
                // blanks, hence the trim.
                slots.add(new Pkcs11Slot(i, new String(slotInfo.slotDescription).trim(), new String(slotInfo.manufacturerID).trim()));
            }
            return slots;
        } catch (CKRException e) {
            // Errors from the library reach callers as Pkcs11Exception.
            throw new Pkcs11Exception(e);
        }
    }

    /**
     * The token at the given position of the slot list, with its slot loaded.
     */
    static synchronized Pkcs11Token openToken(File library, int slotIndex) throws Pkcs11Exception {
        Cryptoki cryptoki = libraries.computeIfAbsent(library.getAbsolutePath(), Cryptoki::new);
        try {
            Pkcs11Token token = new Pkcs11Token(new CryptokiE(cryptoki), cryptoki, library.getName(), slotIndex).loadSlot();
            // A token is registered only after loadSlot succeeded, so a failed open leaves nothing
            // to close at exit.
            Initializer.register(token);
            return token;
        } catch (CKRException e) {
            throw new Pkcs11Exception(e);
        }
    }

    /**
     * Closes the signing sessions of all opened tokens when the VM exits.
     */
    static class Initializer {
        private static final List<Pkcs11Token> tokens = new ArrayList<>();

        static void init() {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                synchronized (tokens) {
                    // This runs under the same lock as register, so the list is not changed while
                    // the hook iterates it.
                    tokens.forEach(Pkcs11Token::close2);
                }
            }));
        }

        static void register(Pkcs11Token token) {
            synchronized (tokens) {
                tokens.add(token);
            }
        }
    }
}
