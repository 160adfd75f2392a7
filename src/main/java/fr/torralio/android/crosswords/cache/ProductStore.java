/*
 * Keeps the purchase state (the no-ads flag, the donated flag and the purchased game ids) in
 * memory and persists it to a ".bp" file in the directory given to open. Reads and writes go
 * through XorRandomAccessFile, keyed from a per-device secret. open must run before any load or
 * save, because file is null until then. Each mutator saves at once and may tell the GridCache
 * listener to refresh a game's grid. With a null listener the store is read-only, and every
 * mutator throws IllegalAccessError.
 */
package fr.torralio.android.crosswords.cache;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import app.collections.IntList;
import app.io.XorRandomAccessFile;

import fr.torralio.android.common.MathUtils;

import java.io.File;

public class ProductStore {
    /**
     * Derived from the device's ANDROID_ID. It sets the file keys and the header check value.
     */
    private long secret = 0;
    private boolean pendingSave, noAds = false, donated = false;
    private IntList purchasedGames = new IntList();
    private File file;
    private GridCache listener;

    ProductStore(Context context, GridCache listener){
        this.listener = listener;

        try {
            // Parsed as hexadecimal. A null, non-hex or larger-than-Long.MAX_VALUE id throws and
            // falls back to the fixed value.
            secret = Long.parseLong(Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID), 16);
        } catch(Exception e){
            secret = -496217339298199776L;  // hard coded
        }
    }

    private void ensureWritable(){
        if(listener == null){
            throw new IllegalAccessError("read only");
        }
    }

    private synchronized void load(){
        // pendingSave starts true and is cleared only after a complete read. A missing, unreadable
        // or corrupt file therefore leaves the defaults with a save pending.
        this.pendingSave = true;
        this.noAds = false;
        this.donated = false;

        purchasedGames.clear();

        try {
            if (file.canRead()) {
                XorRandomAccessFile raf = new XorRandomAccessFile(file, "rw");
                // Keys must be set before the first read, exactly as in save(), or the bytes will
                // not round-trip.
                writeKey(raf, secret);
                long check = raf.readLong();

                // The first long XOR the secret must equal the constant that save() writes. A file
                // written under another secret fails this check.
                if ((secret ^ check) != 905507186728089476L) {
                    throw new Exception();
                }

                // The layout is: a check long, a version int, a no-ads byte, a count int, count
                // game ids, a donated byte (version 2 and later), then padding that is never read.
                int version = raf.readInt();
                // 32 means true; save writes 87 for false, and any other byte also reads as false.
                this.noAds = (raf.readByte() == 32);

                int cnt = raf.readInt();
                for(int i=0; i < cnt; i++){
                    int gid = raf.readInt();
                    // Zero entries mark games removed by setGamePurchased(false) and are dropped
                    // here.
                    if(gid != 0) {
                        purchasedGames.add(gid);
                    }
                }

                // Version 1 files end before the donated byte, so donated stays false for them.
                if(version >= 2){
                    this.donated = (raf.readByte() == 32);
                }

                raf.close();
                this.pendingSave = false;
            }
        } catch(Exception e){
            Log.w("ACME_CW", "bload", e);
        }
    }

    private synchronized void save(){
        ensureWritable();

        try{
            XorRandomAccessFile raf = new XorRandomAccessFile(file, "rw");
            writeKey(raf, secret);
            raf.writeLong(secret ^ 905507186728089476L);
            raf.writeInt(2);

            // Flag bytes use the same 32/87 encoding that load() reads.
            raf.writeByte(noAds ? 32 : 87);

            // Zero entries are written too; load() drops them.
            int count = purchasedGames.getSize();
            raf.writeInt(count);
            for(int i=0; i < count; i++){
                raf.writeInt(purchasedGames.get(i));
            }

            raf.writeByte(donated ? 32 : 87);

            // write random data at end of file (padding)
            int nterr = MathUtils.nextRandomBelow(8);
            for(int i=0; i < nterr; i++){
                raf.writeInt(MathUtils.nextRandomInt());
            }

            raf.close();
        } catch(Exception e){
            Log.w("ACME_CW", "bsave", e);
        }
    }

    //------

    void open(File dir){
        // The file name is fixed, so each directory holds one store.
        this.file = new File(dir, ".bp");
        load();

        // After loading, each stored game, including zero placeholders, is passed to refreshGrid.
        if(listener != null){
            int count = purchasedGames.getSize();
            for(int i=0; i < count; i++){
                listener.refreshGrid(purchasedGames.get(i));
            }
        }
    }

    /** Returns true if there is a pending save */
    public final boolean isPendingSave() { return pendingSave; }

    /** Save only if pending */
    public final void saveIfPending(){
        ensureWritable();

        // The flag is cleared before saving. save() only logs failures, so a failed write is not
        // retried here.
        if(pendingSave){
            pendingSave = false;
            save();
        }
    }

    public final boolean isNoAds() { return noAds; }

    /** Sets the no-ads flag */
    public final void setNoAds(boolean noAds){
        // Saves even when the value does not change.
        ensureWritable();

        this.noAds = noAds;
        save();
    }

    /** Returns true if game has beeen purchased */
    public final boolean isGamePurchased(int gid) {
        return findGameIndex(gid) > -1;
    }

    /** Turn on or off purchased flag of game. */
    public final void setGamePurchased(int gid, boolean purchased){
        ensureWritable();

        int ix = findGameIndex(gid);

        if(purchased) {
            // An id already present is not added twice, but the grid is still refreshed.
            if (ix == -1) {
                purchasedGames.add(gid);
                save();
            }

            listener.refreshGrid(gid);
        }
        else if(ix > -1) {
            // The slot is zeroed rather than removed, so indices stay stable. load() drops the
            // zero.
            purchasedGames.set(ix, 0);
            save();
        }
    }

    public final void setDonated(boolean donated){
        ensureWritable();

        this.donated = donated;
        save();
    }

    /** Returns true if anything has been bought: no-ads, a donation or a game */
    final boolean hasPurchase() {
        if(noAds || donated){
            return true;
        }
        int count = purchasedGames.getSize();
        for(int i=0; i < count; i++){
            // Zero placeholders do not count as purchases.
            if(purchasedGames.get(i) != 0){
                return true;
            }
        }
        return false;
    }

    //-------

    private static void writeKey(XorRandomAccessFile raf, long key){
        // Only the low 16 bits of the key are used. For example, a secret ending in 0x1234 gives a
        // first key of 0x34 and a second key of 0x12.
        raf.setFirstKey((byte)(key & (long)0xff));
        raf.setSecondKey((byte)((key >>> 8) & (long)0xff));
    }

    /**
     * Linear scan that returns the first matching index, or -1 when absent.
     */
    protected final int findGameIndex(int gid){
        int count = purchasedGames.getSize();
        for(int i=0; i < count; i++){
            if(purchasedGames.get(i) == gid){
                return i;
            }
        }

        return -1;
    }
}
